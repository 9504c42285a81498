/*
 * Simulates a BLE fitness trainer on Robolectric's Bluetooth shadows so tests can drive the app's
 * BleHelper. advertise feeds a scan result to every registered scan callback. connect starts a
 * scan, advertises and has BleHelper connect to the result. accept waits for the app's GATT, adds
 * Device Information and Fitness Machine services and reports the connection. Calls must come in
 * that order, because gatt is only set by accept and notify and written need it. The companion
 * holds the shared helpers: UUID and characteristic builders, looper pumping, polling with a 10 s
 * limit, resetting Bluetooth and permission state, and the app's sensor preferences.
 */
package com.zalrezo.t_sox

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import com.zalrezo.t_sox.ble.BleHelper
import com.zalrezo.t_sox.models.SensorData
import com.zalrezo.t_sox.models.SensorDataModel
import java.util.UUID
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A sensor or trainer simulated on Robolectric's Bluetooth shadows, and the helpers tests share. */
class Peripheral(val address: String = "C0:00:00:00:00:01", val name: String? = "Trainer") {
    val controlPoint = characteristic(0x2ad9, PROPERTY_WRITE or PROPERTY_INDICATE)
    val status = characteristic(0x2ada, PROPERTY_NOTIFY)
    val bikeData = characteristic(0x2ad2, PROPERTY_NOTIFY)
    /**
     * Setting bit 7 of the sixth feature byte marks spin-down as supported, as RulesTest checks.
     */
    val feature = characteristic(0x2acc, PROPERTY_READ, byteArrayOf(0, 0, 0, 0, 0, 0x80.toByte()))
    private val info = listOf(characteristic(0x2a24, PROPERTY_READ, "M1".toByteArray()),
        characteristic(0x2a25, PROPERTY_READ, "S1".toByteArray()),
        characteristic(0x2a27, PROPERTY_READ, "1.0".toByteArray()),
        characteristic(0x2a26, PROPERTY_READ, "1.2.3.45".toByteArray()))
    /**
     * Holds the last GATT the app opened to this device, so any earlier connections are ignored.
     */
    lateinit var gatt: BluetoothGatt

    /** Advertises through the scanner that BleHelper started, then lets the batch arrive. */
    fun advertise(rssi: Int = -40) {
        // Each advertising field is length, type and data, where the length counts the type byte:
        // "Trainer" has 7 bytes, so the length is 8. A null name adds no field, which the scan
        // list shows as "Unnamed".
        val nameField = name?.toByteArray()?.let { byteArrayOf((it.size + 1).toByte(), 0x09) + it } ?: byteArrayOf()
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0x26, 0x18) + nameField)
        val result = ScanResult(adapter.getRemoteDevice(address), record, rssi, System.nanoTime())
        // Only scans already started receive the result; with no registered callback the
        // advertisement is lost.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, result) }
        pump(1200)
    }

    /** Has BleHelper connect to this peripheral once a scan has found it, as a tap in the scan list does. */
    fun connect() {
        BleHelper.helper.startScan()
        advertise()
        // single throws unless the address appears exactly once in BleHelper's results.
        BleHelper.helper.connect(BleHelper.getScanResults().single { it.device.address == address })
    }

    /** Answers the connection that the app started, with Device Information and FTMS. */
    fun accept() {
        until { shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.isNotEmpty() }
        gatt = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(service(0x180a, info))
        shadowOf(gatt).addDiscoverableService(service(0x1826, listOf(feature, bikeData, controlPoint, status)))
        shadowOf(gatt).notifyConnection(address)
    }

    fun notify(characteristic: BluetoothGattCharacteristic, vararg bytes: Int) {
        // The ints are truncated to bytes, so 0xe8 becomes -24. The value goes straight into the
        // changed callback, and the pump lets the app handle it.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, ByteArray(bytes.size) { bytes[it].toByte() })
        pump(50)
    }

    /**
     * Masking with 0xff makes the written bytes unsigned, so 0x2c compares as 44 and not as a
     * negative number.
     */
    fun written(): List<Int> = shadowOf(gatt).latestWrittenBytes.map { it.toInt() and 0xff }

    companion object {
        val adapter: BluetoothAdapter
            get() = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
        private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Places a 16-bit number into the Bluetooth base UUID; 0x2ad9 gives
         * 00002ad9-0000-1000-8000-00805f9b34fb.
         */
        fun uuid(short: Int): UUID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short))

        fun characteristic(short: Int, properties: Int, value: ByteArray? = null) =
            BluetoothGattCharacteristic(uuid(short), properties, 0).apply {
                // Only notify or indicate characteristics get the 2902 descriptor that the app
                // writes to subscribe.
                if (properties and (PROPERTY_NOTIFY or PROPERTY_INDICATE) != 0) addDescriptor(BluetoothGattDescriptor(cccd, 0))
                if (value != null) setValue(value)
            }

        fun service(short: Int, characteristics: List<BluetoothGattCharacteristic>) =
            BluetoothGattService(uuid(short), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                characteristics.forEach { addCharacteristic(it) }
            }

        /** Runs the main looper, and lets the BLE library's own timers run, for a while. */
        fun pump(millis: Long) {
            // Uses wall-clock time: each pass idles the main looper by 50 ms and sleeps 10 ms of
            // real time, so library threads get to run as well. At least one pass always runs.
            val end = System.currentTimeMillis() + millis
            do {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
                Thread.sleep(10)
            } while (System.currentTimeMillis() < end)
        }

        fun until(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10000
            while (!done() && System.currentTimeMillis() < end) pump(20)
            // The final check turns a timeout into a test failure instead of a silent pass.
            assertTrue(done())
        }

        /** Bluetooth on, location granted and on, and no scan, connection or result left over. */
        fun reset() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(adapter).setEnabled(true)
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.BLUETOOTH)
            shadowOf(app.getSystemService(android.location.LocationManager::class.java))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
            // An exception from stopScan is ignored, so reset still runs when no scan is active.
            try { BleHelper.helper.stopScan() } catch (e: Exception) { }
            BleHelper.helper.cancelConnect()
            BleHelper.resetScanResults()
        }

        /**
         * Replaces the whole stored list with JSON of the given sensors; calling it with no
         * arguments stores an empty list.
         */
        fun store(vararg sensors: SensorData) {
            prefs.edit().putString(BaseActivity.SENSOR_DATA,
                com.beust.klaxon.Klaxon().toJsonString(SensorDataModel(sensors.toList()))).commit()
        }

        /**
         * The model, serial, firmware and hardware values match what Peripheral serves, so a
         * sensor saved from a connected Peripheral can equal this one.
         */
        fun sensor(name: String, mac: String, type: String = "Bike", wheel: Int = 2097) =
            SensorData(name, type, mac, "Orig $name", "M1", "S1", "1.2.3.45", "1.0", wheel)

        val prefs get() = RuntimeEnvironment.getApplication().let {
            it.getSharedPreferences(it.getString(R.string.app_name), Context.MODE_PRIVATE)
        }
    }
}
