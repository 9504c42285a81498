/*
 * Lists the stored sensors and drives the startup chain that lets BLE scanning begin. On each
 * start, PermissionsDispatcher checks the location permissions before gpsSettingsRequest runs.
 * That method offers to turn on location services if they are off, and then initBLE either asks
 * for Bluetooth to be enabled or starts the shared scan. onResume reloads the sensors from
 * preferences into the list behind the adapter, and each row shows whether the BLE helper has
 * detected that sensor's address.
 */
package com.zalrezo.t_sox.activities

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog

import com.zalrezo.t_sox.BaseActivity
import com.zalrezo.t_sox.R
import com.zalrezo.t_sox.ble.BleHelper
import com.zalrezo.t_sox.models.SensorData
import com.zalrezo.t_sox.models.SensorDataModel

import io.nlopez.smartlocation.SmartLocation

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class SensorListActivity : BaseActivity() {

    /**
     * Backing list for listAdapter, refilled in stored order on every onResume, so a row's
     * position equals the sensor's index in the list loaded last.
     */
    val sensors: ArrayList<SensorData> = ArrayList<SensorData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_list)

        findViewById<Button>(R.id.btnAddSensor).setOnClickListener { view ->
            val intent = Intent(this@SensorListActivity, SensorScanActivity::class.java)
            this@SensorListActivity.startActivity(intent)

        }

        findViewById<ListView>(R.id.lvSendsorList).setAdapter(listAdapter)
        findViewById<ListView>(R.id.lvSendsorList).setOnItemClickListener { parent, view, position, id ->
            val intent = Intent(this, SensorDetailsActivity::class.java)
            // Only the position is passed, which equals the sensor's index in the list loaded by
            // the last onResume.
            intent.putExtra(BaseActivity.SENSOR_INDEX, position)
            startActivity(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        // Calling the generated wrapper rather than gpsSettingsRequest itself makes the permission
        // request come first. Because this runs on every start, coming back from the settings
        // screens repeats the checks.
        gpsSettingsRequestWithPermissionCheck()
    }

    override fun onResume() {
        super.onResume()

        // Cleared first so that repeated resumes do not duplicate rows.
        sensors.clear()
        val sensorDataModel: SensorDataModel? = loadSensorData()
        if (sensorDataModel != null) {
            sensors.addAll(sensorDataModel.sensorDataList)
            findViewById<TextView>(R.id.txvNoSensorHint).visibility = if (sensors.size > 0) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }
        }
        listAdapter.notifyDataSetChanged()
    }

    /**
     * Only the first right button is shown, with a menu icon that opens settings; the left and
     * second right buttons are hidden.
     */
    override fun setupInitActionbar() {
        val actionBar: ActionBar? = getSupportActionBar()
        actionBar!!.setDisplayShowHomeEnabled(false)
        actionBar.setDisplayShowTitleEnabled(false)

        val abView: View = LayoutInflater.from(mContext)
            .inflate(R.layout.layout_custom_actionbar, null)
        actionBar.setCustomView(abView)

        actionBar.setDisplayShowCustomEnabled(true)

        abView.findViewById<TextView>(R.id.txvTitle).text =
            getString(R.string.str_page_title__sensor_list)

        abView.findViewById<ImageButton>(R.id.ibLeft).visibility = View.INVISIBLE

        abView.findViewById<ImageButton>(R.id.ibRight1).visibility = View.VISIBLE
        abView.findViewById<ImageButton>(R.id.ibRight1).setImageResource(R.drawable.ic_baseline_more_vert_24)
        abView.findViewById<ImageButton>(R.id.ibRight1).setOnClickListener { view ->
            var intent: Intent = Intent(mContext, SettingsActivity::class.java)
            startActivity(intent)
        }

        abView.findViewById<ImageButton>(R.id.ibRight2).visibility = View.INVISIBLE
    }

    private val listAdapter = object : BaseAdapter() {
        override fun getItem(position: Int): Any {
            // Out-of-range positions return a fresh placeholder object instead of throwing.
            return if (position < 0 || position > sensors.size - 1) {
                Any()
            } else {
                sensors[position]
            }
        }

        override fun getCount(): Int {
            return sensors.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var currentView: View
            // Reuses the recycled row when the list offers one, otherwise inflates a new row from
            // the item layout.
            if (convertView == null) {
                currentView = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(R.layout.layout_sensor_list_item, null)
            } else {
                currentView = convertView
            }

            val txvSensorName: TextView        = currentView.findViewById<TextView>(R.id.txvSensorName)
            val txvStatus    : TextView        = currentView.findViewById<TextView>(R.id.txvStatus)
            val txvSensorType: TextView        = currentView.findViewById<TextView>(R.id.txvType)

            val sensor = sensors[position]

            txvSensorName.text = sensor.name
            // The status is worked out only when a row is drawn, so it shows what the helper
            // reports at that moment.
            txvStatus.text     = if (BleHelper.helper.hasPeripheralDetected(sensor.mac_address)) {
                getString(R.string.str_sensor_list__connectable)
            } else {
                getString(R.string.str_sensor_list__not_found)
            }
            txvSensorType.text = sensor.type

            return currentView
        }
    }

    fun initBLE() {
        val bluetoothManager: BluetoothManager =
            getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter: BluetoothAdapter = bluetoothManager.adapter
        // When Bluetooth is off, this only launches the system enable request and does not start
        // scanning; the scan starts on a later pass through this method once the adapter is
        // enabled.
        if (!adapter.isEnabled) {
            val enabler = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            enabler.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            this.startActivity(enabler)
        } else {
            // Exceptions from starting the scan are caught and ignored, so the activity keeps
            // running.
            try {
                BleHelper.helper.startScan();
            } catch (ex: Exception) {
            }
        }
    }

    @OnNeverAskAgain(value = [android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.ACCESS_FINE_LOCATION])
    /**
     * Reached once location permission has been refused for good. No ends the whole process with
     * System.exit(0); Yes opens this app's system details screen so the permission can be granted
     * by hand.
     */
    fun onLocationNeverAskAgain() {
        AlertDialog.Builder(this)
            .setTitle("Grant Access For Location Permission")
            .setMessage("Some smartphones need Location permission granted to scan BLE correctly. Do you want to grant access for Location Service now?")
            .setNegativeButton("No, thanks."
            ) { dialog, which -> System.exit(0) }
            .setPositiveButton(
                "Yes"
            ) { dialog, which ->
                val intent = Intent()
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri: Uri = Uri.fromParts("package", packageName, null)
                intent.setData(uri)
                startActivity(intent)
            }
            .setCancelable(false)
            .show()
    }

    @OnPermissionDenied(value = [android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.ACCESS_FINE_LOCATION])
    /**
     * A plain denial asks again through the same wrapper, so the request repeats until the user
     * grants it or chooses never ask again.
     */
    fun onLocationDenied() {
        gpsSettingsRequestWithPermissionCheck()
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun gpsSettingsRequest() {
        // When location services are off, No on the dialog still continues to the Bluetooth step,
        // while Yes opens location settings and relies on the next onStart to carry on.
        if (!SmartLocation.with(this).location().state().locationServicesEnabled()) {

            runOnUiThread {
                AlertDialog.Builder(this)
                    .setTitle("Enable Location Service")
                    .setMessage("Some smartphones need Location Service enabled to scan BLE correctly. Do you want to enable Location Service now?")
                    .setNegativeButton("No, thanks.",
                        DialogInterface.OnClickListener { dialog, which ->
                            initBLEWithPermissionCheck()
                        }
                    )
                    .setPositiveButton(
                        "Yes",
                        DialogInterface.OnClickListener { dialog, which ->
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }
                    )
                    .show()
            }

        } else {
            initBLEWithPermissionCheck()
        }
    }

    /**
     * Passes the result to the PermissionsDispatcher-generated handler, which routes it to the
     * annotated permission methods according to the grant results.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(
            requestCode,
            grantResults
        )
    }

}
