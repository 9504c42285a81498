/*
 * Gates two SensorListActivity actions behind runtime permissions. Each WithPermissionCheck
 * function runs its action at once when the permission is already held; otherwise it asks the
 * system, tagged with a fixed request code. The activity must pass its permission result into
 * onRequestPermissionsResult, which maps the code back to the action and runs it only when all
 * results are granted. A location refusal is split into never-ask-again and plain denial, while a
 * Bluetooth refusal does nothing.
 */
@file:JvmName("SensorListActivityPermissionsDispatcher")

package com.zalrezo.t_sox.activities

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private val PERMISSION_GPSSETTINGSREQUEST = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
/**
 * The request codes must stay distinct, since the result handler tells the two requests apart by
 * code alone.
 */
private const val REQUEST_GPSSETTINGSREQUEST = 0
private val PERMISSION_INITBLE = arrayOf(Manifest.permission.BLUETOOTH)
private const val REQUEST_INITBLE = 1

/**
 * Initializes BLE once the Bluetooth permission is granted
 */
fun SensorListActivity.initBLEWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_INITBLE)) {
        initBLE()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_INITBLE, REQUEST_INITBLE)
    }
}

/**
 * Runs the GPS settings request once the location permission is granted
 */
fun SensorListActivity.gpsSettingsRequestWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_GPSSETTINGSREQUEST)) {
        gpsSettingsRequest()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_GPSSETTINGSREQUEST, REQUEST_GPSSETTINGSREQUEST)
    }
}

fun SensorListActivity.onRequestPermissionsResult(
    requestCode: Int, grantResults: IntArray
) {
    when (requestCode) {
        REQUEST_INITBLE -> {
            // True only when every grant result is granted; otherwise BLE stays uninitialised
            // until this is called again.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                initBLE()
            }
        }
        REQUEST_GPSSETTINGSREQUEST -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                gpsSettingsRequest()
            } else {
                // After a refusal, a false rationale flag means the system will no longer show the
                // dialog, so the never-ask-again path is taken.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GPSSETTINGSREQUEST)) {
                    onLocationNeverAskAgain()
                } else {
                    onLocationDenied()
                }
            }
        }
    }
}
