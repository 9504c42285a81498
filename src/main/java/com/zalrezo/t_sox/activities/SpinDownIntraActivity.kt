/*
 * Shows the introduction step before the spin-down test. While open, it listens to BleHelper's
 * soxBleManager so that a disconnect closes it. Next opens SpinDownTestActivity and finishes this
 * screen, so going back from the test skips it.
 */
package com.zalrezo.t_sox.activities

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.zalrezo.t_sox.BaseActivity
import com.zalrezo.t_sox.R
import com.zalrezo.t_sox.ble.BleCallbacks
import com.zalrezo.t_sox.ble.BleHelper

class SpinDownIntraActivity : BaseActivity() ,BleCallbacks{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spin_down_intra)
        // This is a safe call: if soxBleManager is null, no listener is set and a disconnect will
        // not close this screen.
        BleHelper.helper.soxBleManager?.listener = this
        findViewById<Button>(R.id.btnNext).setOnClickListener {
            val intent = Intent(this, SpinDownTestActivity::class.java)
            this.startActivity(intent)
            // Finishing after startActivity removes this step from the back stack.
            this.finish()
        }
    }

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
        // A cancel icon replaces the back arrow; tapping it leaves the flow without starting the
        // test.
        ibLeft.setImageResource(R.drawable.ic_cancel)
        ibLeft.setOnClickListener {
            finish()
        }
    }

    /**
     * Any disconnect, whatever the reason code, closes this screen.
     */
    override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
        this.finish()
    }
}
