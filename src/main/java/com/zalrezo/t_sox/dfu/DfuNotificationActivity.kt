package com.zalrezo.t_sox.dfu

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Opened when the DFU notification is pressed; it closes itself right away.
 */
class DfuNotificationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing at once means tapping the DFU notification shows nothing.
        finish()
    }
}
