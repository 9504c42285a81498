/*
 * Shows one cycling sensor, either the one connected over BLE right now or a saved entry picked by
 * index. The screen lets the user rename it, choose bike or treadmill, set wheel circumference and
 * target power, test the connection, and save or forget the sensor. onCreate picks the mode from
 * whether BleHelper holds a manager, then wires the editors and dialogs. It also makes this
 * activity the manager's listener, so measurement, connection and device-information callbacks
 * update the views. The firmware revision callback enables saving and starts a version check, then
 * a changelog fetch, whose result lets the firmware row open the update screen.
 */
package com.zalrezo.t_sox.activities

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener

import androidx.appcompat.app.AlertDialog

import com.zalrezo.t_sox.BaseActivity
import com.zalrezo.t_sox.R
import com.zalrezo.t_sox.ble.BleCallbacks
import com.zalrezo.t_sox.ble.BleHelper
import com.zalrezo.t_sox.ble.CSCCPServiceCallbacks
import com.zalrezo.t_sox.ble.DeviceInformationServiceCallbacks
import com.zalrezo.t_sox.ble.FTMServiceCallbacks
import com.zalrezo.t_sox.dfu.DfuUpdateProgressActivity
import com.zalrezo.t_sox.events.BleDeviceDetectedEvent
import com.zalrezo.t_sox.models.SensorData
import com.zalrezo.t_sox.utils.UnitUtil

import java.io.IOException

import kotlinx.android.synthetic.main.activity_sensor_details.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SensorDetailsActivity : BaseActivity(), CSCCPServiceCallbacks, FTMServiceCallbacks,
    BleCallbacks, DeviceInformationServiceCallbacks {

    /**
     * Non-null only when the screen was opened for a saved sensor; it decides whether the bottom
     * button forgets or saves, and whether updateSensorData writes anything.
     */
    var sensorData: SensorData? = null
    var origName: String? = null
    /**
     * Set in onCreate from the connected manager or the saved entry; the connection test, forget
     * and save paths use it with !!.
     */
    var macAddress: String? = null

    var machine: String? = null
    var targetPower = 0
    /**
     * Used both to scale raw speed in speedNotify and as the value sent to the device; a saved
     * entry overrides the default.
     */
    var wheelCircumference = 2097 // mm
    /**
     * Set only by the connection test button, so the success and failure dialogs appear only for
     * user-started connections.
     */
    var isConnTest = false

    /**
     * Filled by the device-information callbacks; the hardware and firmware revisions feed the
     * update check and the update screen's extras.
     */
    var modelNumber: String? = null
    var serialNumber: String? = null
    var hardwareRevision: String? = null
    var firmwareRevision: String? = null
    /**
     * Built from the hardware revision with dots removed, followed by the firmware revision;
     * compared with the server's answer to detect a newer build.
     */
    var currVerStr: String? = null
    var newVerStr: String? = null
    var firmwareChangeLog: String? = null

    // 1. 測試連線
    // 2. 刪除已儲存的感測器，並回到上一頁
    // 3. 儲存未儲存過的感測器，並回到上一頁
    // 4. 設定暱稱
    // 5. 設定車種
    // 6. 設定輪周
    // 7. 顯示感測器目前狀態
    override fun onCreate(savedInstanceState: Bundle?) {
        // setContentView must come before any synthetic view access below, and the action bar
        // setup needs the inflated layout.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sensor_details)
        setupInitActionbar()

        val helper = BleHelper.helper
        var bleManager = helper.soxBleManager
        // A live manager means we came from a fresh connection, so the fields start from the
        // device's name and defaults rather than storage.
        if(bleManager != null) { /* BLE已連線 */
            bleManager.listener = this
            txvConnectionStatus.setText(getString(R.string.str_sensor_details__connecting))
            etNickname.setText(bleManager.getName())
            txvName.setText(bleManager.getName())
            machine = "Bike"
            txvMachine.setText("Bike")
            etWheelCircumference.setText(wheelCircumference.toString())
            // Already connected, so a connection test makes no sense here.
            btnConnectionTest.setEnabled(false)

            // Stays disabled until onFirmwareRevisionResponse, so a sensor is not saved before its
            // device information has arrived.
            btnSaveOrForget.setEnabled(false)
            btnSaveOrForget.setText(getString(R.string.str_sensor_details__save_sensor))

            macAddress = bleManager.getAddress()
            origName = bleManager.getName()
        }
        else { /* BLE未連線, intent extra應該要帶sensor index */
            // Expects SENSOR_INDEX to hold a valid position in the saved list; the -1 default is
            // only the fallback for a missing extra.
            val index = intent.getIntExtra(SENSOR_INDEX, -1)

            var sensorDataModel = loadSensorData()
            if(sensorDataModel != null) {
                sensorData = sensorDataModel.sensorDataList.get(index)

                macAddress = sensorData!!.mac_address
                origName = sensorData!!.origName
                machine = sensorData!!.type
                wheelCircumference = sensorData!!.wheelCircumference
                
                showSensorData()
            }
            btnSaveOrForget.setEnabled(true)
            btnSaveOrForget.setText(getString(R.string.str_sensor_details__forget_sensor))
        }

        // Done, Search or an Enter key-down all commit the nickname; returning false leaves the
        // event to the default handling as well.
        etNickname.setOnEditorActionListener { v, actionId, event ->
            val isDone = (actionId == EditorInfo.IME_ACTION_DONE)
            val isSearch = (actionId == EditorInfo.IME_ACTION_SEARCH)
            val isEnter = (event!=null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
            if(isDone || isSearch || isEnter) {
                etNickname.clearFocus()
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

                val str = etNickname.getText()
                // An emptied field is replaced by the "unnamed" string before saving, so a saved
                // entry never gets a blank nickname.
                if(str.length == 0) {
                    etNickname.setText(getString(R.string.str_unnamed))
                }
                updateSensorData()
            }
            false
        }

        etWheelCircumference.setOnEditorActionListener(OnEditorActionListener { v, actionId, event ->
            val isDone = (actionId == EditorInfo.IME_ACTION_DONE)
            val isSearch = (actionId == EditorInfo.IME_ACTION_SEARCH)
            val isEnter = (event!=null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
            if(isDone || isSearch || isEnter) {
                etWheelCircumference.clearFocus()
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

                try {
                    // A non-numeric entry throws before anything is saved or sent, and the catch
                    // puts back the last accepted value.
                    wheelCircumference = etWheelCircumference.text.toString().toInt()
                    updateSensorData()

                    // Pushed to the device only while connected; otherwise the change is just
                    // stored through updateSensorData.
                    var bleManager = BleHelper.helper.soxBleManager
                    if(bleManager != null) {
                        bleManager.requestFtmsSetWheelCircumference(wheelCircumference)
                    }
                }
                catch (e: NumberFormatException) {
                    etWheelCircumference.setText(wheelCircumference.toString())
                }
            }
            return@OnEditorActionListener false
        })

        txvTargetPower.setOnClickListener {
            val items = arrayOf("100", "200", "300", "400", "500")
            // Maps a power to its list position: 300 gives (300-100)/100 = 2. The initial 0 gives
            // -1, which the dialog treats as no preselected item.
            val selectedItem: Int = (targetPower - 100)/100

            val listener = DialogInterface.OnClickListener { dialog, which ->
                targetPower = 100 + which * 100
                txvTargetPower.setText(targetPower.toString())

                var bleManager = BleHelper.helper.soxBleManager
                if(bleManager != null) {
                    bleManager.requestFtmsSetTargetPower(targetPower)
                }
            }
            AlertDialog.Builder(mContext!!)
                .setTitle(R.string.str_sensor_details__title_target_power)
                .setSingleChoiceItems(items, selectedItem, listener)
                .show()
        }

        txvMachine.setOnClickListener {
            val items = arrayListOf<CharSequence>("Bike", "Treadmill")
            var selectedItem: Int = 0
            // Preselects the entry matching the current machine; an unknown or null value leaves
            // the first item, Bike, selected.
            for ((index, value) in items.withIndex()) {
                if(value.equals(machine)) {
                    selectedItem = index
                    break
                }
            }

            var builder = AlertDialog.Builder(this)
            builder.setSingleChoiceItems(
                items.toArray(arrayOfNulls<CharSequence>(0)), selectedItem
            ) { dialog, item ->
                machine = items.get(item).toString()
                txvMachine.setText(machine)
            }
            builder.setPositiveButton(getString(android.R.string.ok), object: DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                    updateSensorData()
                }
            })
            builder.show()
        }

        // Disabled until the device reports spin-down support through
        // ftmsSpinDownControlSupported.
        btnSpinDownTest.setEnabled(false)
        btnSpinDownTest.setOnClickListener {
            val intent = Intent(this, SpinDownIntraActivity::class.java)
            startActivity(intent)
        }

        btnConnectionTest.setOnClickListener {
            if(macAddress != null) {
                isConnTest = true

                btnConnectionTest.setEnabled(false)

                // After connect, the manager is fetched again so this activity receives the
                // callbacks for the new connection.
                BleHelper.helper.connect(macAddress!!)
                var bleManager = BleHelper.helper.soxBleManager
                if(bleManager != null) {
                    bleManager.listener = this
                }
                txvConnectionStatus.setText(getString(R.string.str_sensor_details__connecting))
            }
        }

        btnSaveOrForget.setOnClickListener {
            // A saved sensor is removed only after confirmation; then the screen closes through
            // onBackPressed, which also cancels any connection.
            if(sensorData != null) { /* 已有儲存 => 移除 */
                val dialog = AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.str_sensor_details__delete_this_sensor))
                    .setNegativeButton(getString(R.string.str_cancel), null)
                    .setPositiveButton(getString(R.string.str_delete), DialogInterface.OnClickListener { arg0,
                                                                                                         arg1 ->
                        removeSensorData(macAddress!!)
                        onBackPressed()
                    }).create()
                dialog.show()
            }
            else {
                // Not yet saved: stores it from the current fields and closes the screen.
                saveSensorData()
            }
        }
    }

    override fun onBackPressed() {
        // Drops any pending or live connection whenever the user leaves, whether through the
        // system back key or the action bar arrow.
        BleHelper.helper.cancelConnect()
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so scan events reach this activity only while it is
        // visible.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()

        // Without a manager the screen shows disconnected and offers a test; with one, the
        // listener is set again on every resume.
        var bleManager = BleHelper.helper.soxBleManager
        if(bleManager == null) {
            txvConnectionStatus.setText(getString(R.string.str_sensor_details__disconnect))
            btnConnectionTest.setEnabled(true)
            btnSpinDownTest.setEnabled(false)
        }
        else {
            bleManager.listener = this
        }
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Delivered on the main thread, so the views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBleDeviceDetected(event: BleDeviceDetectedEvent) {
        var bleManager = BleHelper.helper.soxBleManager
        // While connected, scan results must not overwrite the connection status.
        if(bleManager != null) { return }

        if(sensorData != null) {
            // Only a saved sensor is matched by MAC address against the current scan results,
            // which sets the status to connectable or not found.
            var result = BleHelper.getScanResults().stream()
                .filter { sensorData!!.mac_address.equals(it.device.address) }.findFirst()
            if(result.isPresent) {
                txvConnectionStatus.setText(R.string.str_sensor_list__connectable)
            }
            else {
                txvConnectionStatus.setText(R.string.str_sensor_list__not_found)
            }
        }
    }

    /**
     * Fills the fields from the saved entry; live readouts start at "-" and 0 until notifications
     * arrive.
     */
    fun showSensorData() {
        if(sensorData != null) {
            etNickname.setText(sensorData!!.name)
            txvName.setText(sensorData!!.origName)
            txvMachine.setText(sensorData!!.type)
            etWheelCircumference.setText(sensorData!!.wheelCircumference.toString())
            txvFirmwareVersion.setText(sensorData!!.firmwareRevision)
            txvHardwareVersion.setText(sensorData!!.hardwareRevision)
            txvSerialNumber.setText(sensorData!!.serialNumber)
            txvModelNumber.setText(sensorData!!.modelNumber)
        }

        txvTargetPower.setText("-")
        txvWheelRPM.setText("0")
    }

    /**
     * Replaces the standard action bar with a custom layout in which only the left back arrow is
     * visible and active.
     */
    override fun setupInitActionbar() {
        var actionbar = getSupportActionBar()!!
        actionbar.setDisplayShowHomeEnabled(false)
        actionbar.setDisplayShowTitleEnabled(false)

        var inflater = LayoutInflater.from(mContext)
        var customNav = inflater.inflate(R.layout.layout_custom_actionbar, null)
        actionbar.setCustomView(customNav)
        actionbar.setDisplayShowCustomEnabled(true)

        var txvTitle = customNav.findViewById<TextView>(R.id.txvTitle)
        var ibLeft = customNav.findViewById<ImageButton>(R.id.ibLeft)
        var ibRight1 = customNav.findViewById<ImageButton>(R.id.ibRight1)
        var ibRight2 = customNav.findViewById<ImageButton>(R.id.ibRight2)

        /* 設定TitleBar */
        txvTitle.setText(getString(R.string.str_sensor_details__sensor_info))
        ibLeft.setVisibility(View.VISIBLE)
        ibRight1.setVisibility(View.INVISIBLE)
        ibRight2.setVisibility(View.INVISIBLE)

        /* 設定TitleBar顯示屬性 */
        // 左鍵
        ibLeft.setImageResource(R.drawable.ic_navbar_left_arrow)
        ibLeft.setOnClickListener {
            onBackPressed()
        }
    }

    override fun speedNotify(speedWithoutWheelCircumference: Int) {
        // Raw value times circumference in mm, divided by 1,000,000: a raw 10000 with 2097 mm
        // gives 20.97 before formatting.
        var speed = speedWithoutWheelCircumference.toDouble() * wheelCircumference / 1000000
        txvSpeed.setText(UnitUtil.speedString(speed))
    }

    override fun cadenceNotify(cadence: Int) {
        txvRPM.setText(cadence.toString())
    }

    override fun powerNotify(power: Int) {
        txvPower.setText(power.toString())
    }

    override fun wheelRPMNotify(wheelRPM: Int) {
        txvWheelRPM.setText(wheelRPM.toString())
    }

    /**
     * The fitness-machine status already gives speed directly, so unlike speedNotify no
     * circumference scaling is applied.
     */
    override fun ftmsStatusNotify(speed: Double, cadence: Int, power: Int) {
        txvSpeed.setText(UnitUtil.speedString(speed))
        txvRPM.setText(cadence.toString())
        txvPower.setText(power.toString())
    }

    override fun ftmsSpinDownControlSupported(supported: Boolean) {
        btnSpinDownTest.setEnabled(supported)
    }


    /******************** BleCallbacks START ********************/
    override fun onDeviceConnected(device: BluetoothDevice) {
        // Connected but not yet ready, so the status still reads connecting until onDeviceReady.
        txvConnectionStatus.setText(getString(R.string.str_sensor_details__connecting))
        btnConnectionTest.setEnabled(false)

        if(isConnTest) {
            showSimpleDialog(
                getString(R.string.str_sensor_details__connection_succeeded),
                getString(R.string.str_sensor_details__connection_succeeded_desc)
            )
        }
    }

    override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {
        // Connection test can be retried; spin-down stays off because nothing is connected.
        btnConnectionTest.setEnabled(true)
        btnSpinDownTest.setEnabled(false)
        txvConnectionStatus.setText(getString(R.string.str_sensor_details__disconnect))

        if(isConnTest) {
            showSimpleDialog(
                getString(R.string.str_sensor_details__connection_failed),
                getString(R.string.str_sensor_details__connection_failed_desc)
            )
        }
    }

    override fun onDeviceReady(device: BluetoothDevice) {
        // Control permission is requested before the circumference is sent, so the device takes
        // the value currently shown.
        txvConnectionStatus.setText(getString(R.string.str_sensor_details__connected))
        btnConnectionTest.setEnabled(false)

        var bleManager = BleHelper.helper.soxBleManager
        if(bleManager != null) {
            bleManager.requestFtmsControlPermission()
            bleManager.requestFtmsSetWheelCircumference(wheelCircumference)
        }
    }

    override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
        txvConnectionStatus.setText(getString(R.string.str_sensor_details__disconnect))
        btnConnectionTest.setEnabled(true)
        btnSpinDownTest.setEnabled(false)
    }
    /******************** BleCallbacks END ********************/


    /******************** DeviceInformationServiceCallbacks START ********************/
    override fun onModelNumberResponse(modelNumber: String) {
        txvModelNumber.setText(modelNumber)
        this.modelNumber = modelNumber
    }

    override fun onSerialNumberResponse(serialNumber: String) {
        txvSerialNumber.setText(serialNumber)
        this.serialNumber = serialNumber
    }

    override fun onHardwareRevisionResponse(hardwareRevision: String) {
        txvHardwareVersion.setText(hardwareRevision)
        this.hardwareRevision = hardwareRevision
    }

    /**
     * This is the last device-information item that enables saving, and the version check needs
     * it.
     */
    override fun onFirmwareRevisionResponse(firmwareRevision: String) {
        txvFirmwareVersion.setText(firmwareRevision)
        this.firmwareRevision = firmwareRevision

        btnSaveOrForget.setEnabled(true)

        checkNewFirmware()
    }
    /******************** DeviceInformationServiceCallbacks END ********************/


    fun saveSensorData() {
        // Device information comes from the text views that the device-information callbacks
        // filled, not from stored fields.
        var nickname = etNickname.text.toString()
        var type = txvMachine.text.toString()
        // Requires macAddress and origName to be set already, as onCreate does in both modes.
        var macAddress = macAddress!!
        var origName = origName!!
        var modelNumber = txvModelNumber.text.toString()
        var serialNumber = txvSerialNumber.text.toString()
        var firmwareRevision = txvFirmwareVersion.text.toString()
        var hardwareRevision = txvHardwareVersion.text.toString()
        var data = SensorData(
            nickname,
            type,
            macAddress,
            origName,
            modelNumber,
            serialNumber,
            firmwareRevision,
            hardwareRevision,
            wheelCircumference
        )
        saveSensorData(data)

        // 結束
        onBackPressed()
    }

    fun updateSensorData() {
        // Only a saved sensor is rewritten; unsaved sensors are stored only through the save
        // button.
        if(sensorData == null) { return }

        //更新
        var nickname = etNickname.text.toString()
        var type = txvMachine.text.toString()
        var macAddress = macAddress!!
        var origName = origName!!
        // Keeps the device information stored with the entry, so editing nickname, type or
        // circumference offline does not blank it.
        var modelNumber = sensorData!!.modelNumber
        var serialNumber = sensorData!!.serialNumber
        var firmwareRevision = sensorData!!.firmwareRevision
        var hardwareRevision = sensorData!!.hardwareRevision
        var data = SensorData(
            nickname,
            type,
            macAddress,
            origName,
            modelNumber,
            serialNumber,
            firmwareRevision,
            hardwareRevision,
            wheelCircumference
        )
        saveSensorData(data)
    }

    private fun checkNewFirmware() {

        // For example, hardware "1.2" and firmware "0503" give "120503" as the key sent in the
        // check request.
        this.currVerStr = this.hardwareRevision!!.replace(".", "") + this.firmwareRevision


        if(this.hardwareRevision != null && this.firmwareRevision != null && this.currVerStr != null) {
            val url = "https://api.firmware.example/v2/firmware/check/" + this.currVerStr!!

            val request = Request.Builder().url(url).build()

            val client = OkHttpClient()
            // The callback runs off the main thread and a failure is ignored, so no update hint
            // appears.
            client.newCall(request).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    var str: String = response.body!!.string()
                    // Quotes are stripped from the body; only a 10-character answer different from
                    // the current version counts as a new release.
                    str = str.replace("\"", "")
                    if(str != currVerStr && str.length == 10) {
                        newVerStr = str

                        val url = "https://api.firmware.example/v2/firmware/changelog/" + str
                        // The changelog is fetched for the new version before the update hint is
                        // shown.
                        fetchChangelog(url)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                }
            })
        }

    }

    private fun fetchChangelog(url: String) {
        val request = Request.Builder().url(url).build()
        val client = OkHttpClient()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val str = response.body!!.string()
                // The update hint is shown after any response, with the changelog left unchanged
                // if none was read.
                if(str != null) {
                    firmwareChangeLog = str
                }
                showNewFirmwareAvailable()
            }

            override fun onFailure(call: Call, e: IOException) {
            }
        })
    }

    private fun showNewFirmwareAvailable() {
        // Network callbacks run on a background thread, so view changes are posted to the UI
        // thread.
        runOnUiThread {
            ivFirmwareNewVersion.setVisibility(View.VISIBLE)

            layoutFirmwareVersion.setOnClickListener {
                val intent = Intent(mContext, DfuUpdateProgressActivity::class.java)
                // Passes both the current and the new versions, the changelog and the device
                // identity to the update screen.
                intent.putExtra("hwVer", hardwareRevision)
                    .putExtra("fwVer", firmwareRevision)
                    .putExtra("newFwVer", newVerStr)
                    .putExtra("newFwVerChangeLog", firmwareChangeLog)
                    .putExtra("macAddress", macAddress)
                    .putExtra("deviceName", origName)

                startActivityForResult(intent, 333)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any OK result closes this screen; the request code is not checked.
        if(resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

}
