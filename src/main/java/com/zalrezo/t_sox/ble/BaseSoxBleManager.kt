/*
 * Connects to the device of one scan result: a caller sets scanResult, then connect enqueues a
 * connection request to that result's device, while getName and getAddress read the same result.
 * getGattCallback hands the nested callback to the library for this manager's connections.
 */
package com.zalrezo.t_sox.ble

import android.bluetooth.BluetoothGatt
import android.content.Context
import com.zalrezo.t_sox.App
import com.zalrezo.t_sox.R
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.observer.ConnectionObserver
import no.nordicsemi.android.support.v18.scanner.ScanResult

open class BaseSoxBleManager(ctx: Context) : BleManager(ctx) {

    var scanResult: ScanResult? = null
    override fun getGattCallback(): BleManagerGattCallback {
        return BasePeripheralBleManagerGattCallback()
    }

    protected override fun shouldClearCacheWhenDisconnected(): Boolean {
        return true
    }

    /**
     * Does nothing when scanResult is null. The observer is set before the request is enqueued so
     * that it gets this attempt's events. The attempt times out after 15000 ms and is retried up
     * to 3 times, 200 ms apart.
     */
    fun connect(observer: ConnectionObserver?) {
        val result: ScanResult? = scanResult
        if (result != null) {
            this.setConnectionObserver(observer)
            this.connect(result.device).timeout(15000L).retry(3, 200).enqueue()
        }

    }

    /**
     * Returns "ERROR" when there is no scan result. It returns a localized unnamed label when the
     * advertised name is null or empty, which needs App.appContext to be set.
     */
    fun getName(): String {
        if (scanResult == null) {
            return "ERROR"
        } else {
            val result: ScanResult = scanResult as ScanResult
            val name: String? = result.scanRecord!!.deviceName
            return if (!name.isNullOrEmpty()) name else App.appContext!!.getString(R.string.str_unnamed)

        }
    }

    fun getAddress(): String {
        return scanResult?.device?.address ?: ""
    }

    private class BasePeripheralBleManagerGattCallback : BleManagerGattCallback() {
        protected override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            return false
        }

        protected override fun onServicesInvalidated() {}
    }

}
