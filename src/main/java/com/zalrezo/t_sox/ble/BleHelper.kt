/*
 * Holds one app-wide BLE scan and at most one connection. Scanning fills a shared map of results
 * keyed by device address and posts a BleDeviceDetectedEvent. Callers read the results with
 * getScanResults and pass one to connect, which builds a new SoxBleManager. A single observer
 * forwards connection events to that manager's listener when it implements BleCallbacks. The
 * observer drops the manager after a failure or a disconnect.
 */
package com.zalrezo.t_sox.ble

import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid
import com.zalrezo.t_sox.App
import com.zalrezo.t_sox.events.BleDeviceDetectedEvent
import java.util.Collections
import java.util.UUID
import no.nordicsemi.android.ble.observer.ConnectionObserver
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings
import org.greenrobot.eventbus.EventBus

class BleHelper private constructor(){
    companion object {
        private val sharedHelper : BleHelper by lazy { BleHelper() }

        /**
         * Keyed by device address, so a device that is seen again replaces its earlier result
         * instead of adding a duplicate.
         */
        internal val scanResultMap: MutableMap<String, ScanResult> by lazy { Collections.synchronizedMap(HashMap<String, ScanResult>()) }

        val helper: BleHelper
            get() = sharedHelper

        /**
         * Returns a copy of the values, so later scans do not change a list that was already
         * handed out.
         */
        fun getScanResults(): List<ScanResult> {
            return scanResultMap.values.toList()
        }

        fun resetScanResults() {
            scanResultMap.clear()
        }
    }

    /**
     * The single active manager, or null before any connect and after a cancel, failure or
     * disconnect.
     */
    var soxBleManager: SoxBleManager? = null
        private set
    private val mConnectionObserver = object : ConnectionObserver{
        override fun onDeviceConnecting(device: BluetoothDevice) {

        }

        override fun onDeviceConnected(device: BluetoothDevice) {
            // Events reach the app only through the manager's listener, and only if that listener
            // implements BleCallbacks; otherwise they are dropped.
            if (soxBleManager != null && soxBleManager?.listener != null && soxBleManager?.listener is BleCallbacks) {
                (soxBleManager?.listener as BleCallbacks).onDeviceConnected(device)
            }
        }

        override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {
            if (soxBleManager != null && soxBleManager?.listener != null && soxBleManager?.listener is BleCallbacks) {
                (soxBleManager?.listener as BleCallbacks).onDeviceFailedToConnect(device, reason)
            }
            // Cleared here so that callers reading soxBleManager see no active manager after a
            // failed attempt.
            soxBleManager = null
        }

        override fun onDeviceReady(device: BluetoothDevice) {
            if (soxBleManager != null && soxBleManager?.listener != null && soxBleManager?.listener is BleCallbacks) {
                (soxBleManager?.listener as BleCallbacks).onDeviceReady(device)
            }
        }

        override fun onDeviceDisconnecting(device: BluetoothDevice) {

        }

        override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
            if (soxBleManager != null && soxBleManager?.listener != null && soxBleManager?.listener is BleCallbacks) {
                (soxBleManager?.listener as BleCallbacks).onDeviceDisconnected(device, reason)
            }
            soxBleManager = null
        }
    }

    private val scanCallback = object : ScanCallback() {
        // The event carries no data, so subscribers re-read getScanResults.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            scanResultMap.put(result.device.address, result)
            EventBus.getDefault().post(BleDeviceDetectedEvent())
        }

        // With the 1000 ms report delay set in startScan, results arrive here in batches. One
        // event is posted per batch, even when the batch is empty.
        override fun onBatchScanResults(results: List<ScanResult>) {
            results.map {
                scanResultMap.put(it.device.address, it)
            }
            EventBus.getDefault().post(BleDeviceDetectedEvent())
        }

        override fun onScanFailed(errorCode: Int) {

        }
    }

    fun startScan() {

        val  bluetoothLeScanner = BluetoothLeScannerCompat.getScanner()
        // Only legacy advertisements are reported, in low-latency mode. Hardware batching and
        // filtering are turned off, which leaves both to the library.
        val settings = ScanSettings.Builder()
                .setLegacy(true)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000L)
                .setUseHardwareBatchingIfSupported(false)
                .setUseHardwareFilteringIfSupported(false)
                .build()
        val cscServiceUUID = ParcelUuid( UUID.fromString("00001816-0000-1000-8000-00805f9b34fb"))
        val cpServiceUUID = ParcelUuid( UUID.fromString("00001818-0000-1000-8000-00805f9b34fb"))
        val ftmServiceUUID = ParcelUuid( UUID.fromString("00001826-0000-1000-8000-00805f9b34fb"))
        // The mask keeps only the 16 bits where the three UUIDs differ. A device matches when its
        // advertised service UUID has the same value in those bits.
        val mask = ParcelUuid( UUID.fromString("0000ffff-0000-0000-0000-000000000000"))
        val filters = mutableListOf<ScanFilter>()
        val cscFilter = ScanFilter.Builder().setServiceUuid(cscServiceUUID, mask).build()
        filters.add(cscFilter)
        val cpFilter = ScanFilter.Builder().setServiceUuid(cpServiceUUID, mask).build()
        filters.add(cpFilter)
        val ftmFilter = ScanFilter.Builder().setServiceUuid(ftmServiceUUID, mask).build()
        filters.add(ftmFilter)
        // The filters are alternatives, so a device advertising any one of the three services is
        // reported.
        bluetoothLeScanner.startScan(filters, settings, scanCallback)
    }

    fun stopScan( ) {
        val  bluetoothLeScanner = BluetoothLeScannerCompat.getScanner()
        // Stopping works because this passes the same callback instance that startScan registered.
        bluetoothLeScanner.stopScan(scanCallback)
    }

    fun connect(scanResult: ScanResult): SoxBleManager {
        cancelConnect()
        soxBleManager = SoxBleManager(App.appContext!!)
        // Must be set before connect, because BaseSoxBleManager.connect does nothing when
        // scanResult is null.
        soxBleManager!!.scanResult = scanResult
        soxBleManager!!.connect(mConnectionObserver)
        return soxBleManager!!
    }

    fun connect(macAddress: String) {
        var target: ScanResult? = null
        // An address missing from the current results leads to no connection attempt. Because the
        // map is keyed by address, at most one entry can match.
        getScanResults().map {
            if (it.device.address == macAddress) {
                target = it
            }
        }
        if (target != null) {
            this.connect(target!!)
        }
    }

    fun cancelConnect() {
        // The old manager is detached from the shared observer first, so its queued disconnect
        // does not reach the next manager's listener or clear that manager.
        soxBleManager?.setConnectionObserver(null)
        soxBleManager?.disconnect()?.enqueue()
        soxBleManager = null
    }

    fun hasPeripheralDetected(macAddress: String): Boolean {
        var result = false
        // Turns false again after resetScanResults, until the device shows up in a later scan.
        BleHelper.getScanResults().map {
            if (it.device.address == macAddress) {
                result = true
            }
        }
        return result
    }
}
