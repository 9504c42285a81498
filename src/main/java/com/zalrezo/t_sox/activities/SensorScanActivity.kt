/*
 * Lists BLE devices found by scanning and lets the user pick one to connect to. Each
 * BleDeviceDetectedEvent received while the activity is started makes refreshList copy BleHelper's
 * current results into scanResults and redraw the list. The adapter builds each row from
 * scanResults by position. Tapping a row hands that result to BleHelper.helper.connect and opens
 * SensorDetailsActivity.
 */
package com.zalrezo.t_sox.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.zalrezo.t_sox.BaseActivity
import com.zalrezo.t_sox.R
import com.zalrezo.t_sox.ble.BleHelper
import com.zalrezo.t_sox.events.BleDeviceDetectedEvent
import no.nordicsemi.android.support.v18.scanner.ScanResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SensorScanActivity : BaseActivity() {
    /**
     * Replaced whole by refreshList rather than edited in place. The adapter and click handler
     * index it by position, and getCount treats null as empty.
     */
    var scanResults: List<ScanResult>? = emptyList()

    private val listAdapter = object : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            var view = convertView
            if (view == null) {
                // Inflated only when there is no recycled row to reuse, so views are reused as the
                // list scrolls.
                view = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_sensor_search_list_item, null)
            }

            val deviceName = view!!.findViewById<TextView>(R.id.txvName)
            val deviceType = view.findViewById<TextView>(R.id.txvType)
            val ivDeviceSignal = view.findViewById<ImageView>(R.id.ivSignal)

            // Falls back to the str_unnamed text when the scan record or its device name is
            // missing.
            deviceName.text = scanResults!![position].scanRecord?.deviceName ?: getString(R.string.str_unnamed)

            // RSSI is banded into three icons. For example, -45 gives high, -65 gives medium (it
            // fails the first test but passes the -70 one), and -80 gives low.
            if (scanResults!![position].rssi >= -50) {
                ivDeviceSignal.setImageResource(R.drawable.ic_signal_high)
            } else if (scanResults!![position].rssi >= -70) {
                ivDeviceSignal.setImageResource(R.drawable.ic_signal_meduim)
            } else {
                ivDeviceSignal.setImageResource(R.drawable.ic_signal_low)
            }
            return view
        }

        override fun getItem(position: Int): Any {
            return Any()
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return scanResults?.size ?: 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sensor_scan)
        findViewById<ListView>(R.id.lvSendsorList).adapter = listAdapter
        // The tapped position indexes the scanResults shown at that moment. Connecting starts
        // before the details screen opens.
        findViewById<ListView>(R.id.lvSendsorList).setOnItemClickListener { adapterView: AdapterView<*>, view: View, position: Int, id: Long ->
            BleHelper.helper.connect(scanResults!![position])
            val intent = Intent(this, SensorDetailsActivity::class.java)
            this.startActivity(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart and unregistering in onStop means detection events update the
        // list only while the activity is visible.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Clears BleHelper's stored results on each resume. The list keeps its previous
        // scanResults until the next detection event triggers refreshList.
        BleHelper.resetScanResults()
    }

    /**
     * Builds the custom action bar with an empty title and only the left arrow shown; the arrow
     * closes this screen.
     */
    override fun setupInitActionbar() {
        supportActionBar!!.setDisplayShowHomeEnabled(false)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        val abView = LayoutInflater.from(mContext).inflate(R.layout.layout_custom_actionbar, null)
        supportActionBar!!.customView = abView
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        val txvTitle: TextView = abView.findViewById<TextView>(R.id.txvTitle)
        val ibLeft: ImageButton = abView.findViewById<ImageButton>(R.id.ibLeft)
        val ibRight1: ImageButton = abView.findViewById<ImageButton>(R.id.ibRight1)
        val ibRight2: ImageButton = abView.findViewById<ImageButton>(R.id.ibRight2)
        txvTitle.text = ""
        ibLeft.visibility = View.VISIBLE
        ibRight1.visibility = View.INVISIBLE
        ibRight2.visibility = View.INVISIBLE
        ibLeft.setImageResource(R.drawable.ic_navbar_left_arrow)
        ibLeft.setOnClickListener {
            finish()
        }
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, which is where the adapter may be
     * notified.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBleDeviceDetected(event: BleDeviceDetectedEvent) {
        refreshList()
    }

    /**
     * Synchronized on the activity, so two refreshes cannot interleave the assignment and the
     * notify.
     */
    @Synchronized
    private fun refreshList() {
        scanResults = BleHelper.getScanResults()
        listAdapter.notifyDataSetChanged()
    }
}
