/*
 * Robolectric tests of the sensor screens run against Peripheral. They cover the saved-sensor list
 * with scan-based status and navigation, and the Bluetooth, location and permission checks before
 * scanning. They also cover scan rows and tap-to-connect, the details screen filled from a
 * connected trainer and saved, and edits to a saved sensor that are stored and written to the
 * trainer. Each test begins with Peripheral.reset(). The helpers build activities, read list rows
 * through the adapter, and drive the latest AlertDialog.
 */
package com.zalrezo.t_sox

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrezo.t_sox.Peripheral.Companion.adapter
import com.zalrezo.t_sox.Peripheral.Companion.sensor
import com.zalrezo.t_sox.Peripheral.Companion.store
import com.zalrezo.t_sox.Peripheral.Companion.until
import com.zalrezo.t_sox.activities.SensorDetailsActivity
import com.zalrezo.t_sox.activities.SensorListActivity
import com.zalrezo.t_sox.activities.SensorScanActivity
import com.zalrezo.t_sox.activities.SettingsActivity
import com.zalrezo.t_sox.ble.BleHelper
import kotlinx.android.synthetic.main.activity_sensor_details.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SensorsTest {
    private val a = "C0:00:00:00:00:01"

    @Before
    fun setUp() = Peripheral.reset()

    private fun list() = Robolectric.buildActivity(SensorListActivity::class.java).setup().get()
    /**
     * Passing null as convertView makes the adapter build a fresh row on every call.
     */
    private fun row(lv: ListView, i: Int, id: Int) = lv.adapter.getView(i, null, lv).findViewById<TextView>(id).text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /** Answers the pending location request with a denial, as the system does. */
    private fun deny(activity: SensorListActivity) {
        // Activity ignores new permission requests while this framework flag is set. Calling
        // onRequestPermissionsResult directly skips the dispatch that would clear it, so it is
        // cleared by hand to let the activity ask again.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(0, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
    }
    /**
     * pump(0) still runs one looper pass, so the click handler's posted work completes.
     */
    private fun press(button: Int) = dialog().getButton(button).performClick().also { Peripheral.pump(0) }
    private fun dialogTitle() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    /**
     * A scan counts as running while any callback is registered with the shadow scanner.
     */
    private fun scanning() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty()
    /**
     * SENSOR_INDEX selects a saved sensor; without it, the details screen shows the current
     * connection.
     */
    private fun details(index: Int) = Robolectric.buildActivity(SensorDetailsActivity::class.java,
        Intent().putExtra(BaseActivity.SENSOR_INDEX, index)).setup().get()

    @Test
    fun listShowsSavedSensorsAndOpensDetailsScanAndSettings() {
        // An empty stored list shows the hint.
        store()
        assertEquals(View.VISIBLE, list().findViewById<View>(R.id.txvNoSensorHint).visibility)

        store(sensor("Mine", a), sensor("Other", "C0:00:00:00:00:02", "Treadmill"))
        val activity = list()
        // Only the first sensor advertises, so it reads Connectable and the other reads Not found.
        Peripheral(a).advertise()
        val lv = activity.findViewById<ListView>(R.id.lvSendsorList)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.txvNoSensorHint).visibility)
        assertEquals(listOf("Mine", "Connectable", "Bike"), listOf(R.id.txvSensorName, R.id.txvStatus, R.id.txvType).map { row(lv, 0, it) })
        assertEquals(listOf("Other", "Not found", "Treadmill"), listOf(R.id.txvSensorName, R.id.txvStatus, R.id.txvType).map { row(lv, 1, it) })

        // The tapped position is passed on unchanged as SENSOR_INDEX.
        lv.performItemClick(null, 1, 1)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(SensorDetailsActivity::class.java.name, opened.component!!.className)
        assertEquals(1, opened.getIntExtra(BaseActivity.SENSOR_INDEX, -1))
        activity.findViewById<Button>(R.id.btnAddSensor).performClick()
        assertEquals(SensorScanActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.supportActionBar!!.customView.findViewById<ImageButton>(R.id.ibRight1).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun permissionChainScansOrAsksForWhatIsMissing() {
        list()
        // With everything granted by setUp, the list starts scanning at once.
        assertTrue(scanning())

        Peripheral.reset()
        shadowOf(adapter).setEnabled(false)
        // With Bluetooth off, the list asks for it through ACTION_REQUEST_ENABLE.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(list()).nextStartedActivity.action)

        Peripheral.reset()
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        list()
        assertEquals("Enable Location Service", dialogTitle())
        assertFalse(scanning())
        // Dismissing the location dialog with the negative button still starts the scan.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(scanning())

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION)
        val activity = list()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        // With a rationale due, a denial leads to a new request, which is a different object from
        // the first.
        deny(activity)
        assertNotSame(asked, shadowOf(activity).lastRequestedPermission)

        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false)
        deny(activity)
        // Without a rationale, a denial opens the dialog that asks for the permission instead.
        assertEquals("Grant Access For Location Permission", dialogTitle())
    }

    @Test
    fun scanShowsDetectedSensorsAndATapConnects() {
        val activity = Robolectric.buildActivity(SensorScanActivity::class.java).setup().get()
        BleHelper.helper.startScan()
        Peripheral(a, null).advertise(-65)
        val lv = activity.findViewById<ListView>(R.id.lvSendsorList)
        val row = lv.adapter.getView(0, null, lv)
        assertEquals("Unnamed", row.findViewById<TextView>(R.id.txvName).text.toString())
        // An RSSI of -65 selects the medium signal icon.
        assertEquals(R.drawable.ic_signal_meduim, shadowOf(row.findViewById<ImageView>(R.id.ivSignal).drawable).createdFromResId)

        lv.performItemClick(row, 0, 0)
        assertEquals(a, BleHelper.helper.soxBleManager!!.getAddress())
        assertEquals(SensorDetailsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // a tap on a second sensor while the first is connected keeps the new connection
        Peripheral(a).accept()
        until { BleHelper.helper.soxBleManager!!.isReady }
        val b = "C0:00:00:00:00:02"
        Peripheral(b).advertise()
        // The position is looked up because the scan results hold both devices.
        val second = activity.scanResults!!.indexOfFirst { it.device.address == b }
        lv.performItemClick(lv.adapter.getView(second, null, lv), second, 0)
        Peripheral.pump(500)
        // Tapping the second device leaves the manager connected to it, not to the first.
        assertEquals(b, BleHelper.helper.soxBleManager?.getAddress())
    }

    @Test
    fun newSensorFillsDetailsFromThePeripheralAndSaves() {
        val trainer = Peripheral(a)
        trainer.connect()
        val activity = Robolectric.buildActivity(SensorDetailsActivity::class.java).setup().get()
        // The nickname comes from the advertised name, and saving stays disabled until the device
        // information has been read.
        assertEquals("Trainer", activity.etNickname.text.toString())
        assertFalse(activity.btnSaveOrForget.isEnabled)
        trainer.accept()
        until { activity.btnSaveOrForget.isEnabled }
        assertEquals(listOf("M1", "S1", "1.0", "1.2.3.45"), listOf(activity.txvModelNumber, activity.txvSerialNumber,
            activity.txvHardwareVersion, activity.txvFirmwareVersion).map { it.text.toString() })
        until { activity.txvConnectionStatus.text == "Connected" }
        // The spin-down test is enabled by the feature byte that Peripheral serves.
        assertTrue(activity.btnSpinDownTest.isEnabled)
        // Flags 0x44 give speed, cadence and power: 1000 gives 10.0 km/h, 180 half-rpm gives 90,
        // and 0xfa gives 250.
        trainer.notify(trainer.bikeData, 0x44, 0x00, 0xe8, 0x03, 0xb4, 0x00, 0xfa, 0x00)
        assertEquals(listOf("10.0 km/h", "90", "250"), listOf(activity.txvSpeed, activity.txvRPM, activity.txvPower).map { it.text.toString() })

        activity.btnSaveOrForget.performClick()
        val saved = activity.loadSensorData()!!.sensorDataList.single()
        // The wheel size is the default 2097, and origName is the advertised name.
        assertEquals(sensor("Trainer", a).copy(origName = "Trainer"), saved)
    }

    @Test
    fun savedSensorEditsAreStoredSentAndForgotten() {
        store(sensor("Mine", a, wheel = 2100))
        val activity = details(0)
        assertEquals(listOf("Mine", "Orig Mine", "2100", "1.2.3.45", "Disconnected"), listOf(activity.etNickname, activity.txvName,
            activity.etWheelCircumference, activity.txvFirmwareVersion, activity.txvConnectionStatus).map { it.text.toString() })
        activity.etNickname.setText("Renamed")
        activity.etNickname.onEditorAction(EditorInfo.IME_ACTION_DONE)
        activity.txvMachine.performClick()
        // Item 1 of the machine list is stored as Treadmill, as the next check shows.
        dialog().listView.performItemClick(null, 1, 1)
        press(DialogInterface.BUTTON_POSITIVE)
        activity.etWheelCircumference.setText("2200")
        activity.etWheelCircumference.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(sensor("Renamed", a, "Treadmill", 2200).copy(origName = "Orig Mine"), activity.loadSensorData()!!.sensorDataList.single())
        activity.etNickname.setText("")
        activity.etNickname.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // An empty nickname is stored as "Unnamed".
        assertEquals("Unnamed", activity.loadSensorData()!!.sensorDataList.single().name)

        val trainer = Peripheral(a)
        BleHelper.helper.startScan()
        trainer.advertise()
        activity.btnConnectionTest.performClick()
        trainer.accept()
        until { ShadowDialog.getLatestDialog() != null && dialogTitle() == "Connection succeeded" }
        until { activity.txvConnectionStatus.text == "Connected" }
        activity.txvTargetPower.performClick()
        dialog().listView.performItemClick(null, 2, 2)
        // Item 2 writes op code 0x05 with 300 W as little-endian 0x2c, 0x01.
        until { trainer.written() == listOf(0x05, 0x2c, 0x01) }
        activity.etWheelCircumference.setText("2100")
        activity.etWheelCircumference.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // 2100 mm is sent in tenths: 21000 = 0x5208, written low byte first after op code 0x12.
        until { trainer.written() == listOf(0x12, 0x08, 0x52) }

        activity.btnSaveOrForget.performClick()
        // Confirming forget removes the sensor and closes the screen.
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.loadSensorData()!!.sensorDataList.isEmpty())
        assertTrue(activity.isFinishing)
    }
}
