package com.zalrezo.t_sox.dfu

import android.app.Activity
import no.nordicsemi.android.dfu.DfuBaseService

/**
 * Tapping the DFU notification opens the class from getNotificationTarget, which closes itself
 * immediately.
 */
class DfuService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity> {
        // lets the system call DfuNotificationActivity in case user touched the notification.
        return DfuNotificationActivity::class.java
    }

    override fun isDebug(): Boolean {
        // Debug logs are always disabled
        return false
    }
}
