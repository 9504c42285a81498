/*
 * Runs a trainer spin-down calibration over BLE and shows its progress on screen. On create the
 * activity registers itself as the shared BLE manager's listener, then requests control and the
 * test start, and the replies come back through the callback methods. A successful start reply
 * carries the target speed and moves the screen to the speed-up step. Spin-down status updates
 * move it to stop pedalling, success or failure. Speed notifications redraw the speed and a
 * progress gauge, whose stage comes from the stopPedal and completed flags and the target speed.
 */
package com.zalrezo.t_sox.activities

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.zalrezo.t_sox.BaseActivity
import com.zalrezo.t_sox.R
import com.zalrezo.t_sox.SimpleDialogCallback
import com.zalrezo.t_sox.ble.BleCallbacks
import com.zalrezo.t_sox.ble.BleHelper
import com.zalrezo.t_sox.ble.FTMServiceCallbacks
import com.zalrezo.t_sox.utils.UnitUtil

class SpinDownTestActivity : BaseActivity(), BleCallbacks, FTMServiceCallbacks {
    var startPedal = false
    /**
     * Set by showStopPedal; from then on ftmsStatusNotify keeps the gauge at 80% instead of
     * deriving it from speed.
     */
    var stopPedal = false
    /**
     * Set by showSuccessDialog; it is checked before stopPedal, so the gauge stays at 100% even if
     * notifications keep arriving.
     */
    var completed = false
    /**
     * Stays 0.0 until a successful start reply has at least four parameter bytes; at 0.01 or below
     * the gauge shows 0% and showStartPedal skips the target text.
     */
    var targetSpeed: Double = 0.0

    override fun onCreate( savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spin_down_test)

        val bleManager = BleHelper.helper.soxBleManager
        if(bleManager != null) {
            // The listener is set before the requests so their replies reach this activity; with
            // no manager nothing is requested.
            bleManager.listener = this
            bleManager.requestFtmsControlPermission()
            // Control is requested first because the trainer refuses a start without it, as
            // handled in ftmsControlPointResponse.
            bleManager.requestFtmsSpinDownTestStart()
        }
    }

    override fun setupInitActionbar() {
        //타이틀 없앤다
        supportActionBar!!.setDisplayShowHomeEnabled(false)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        //커스텀 액션바를 붙인다.
        val inflater: LayoutInflater = LayoutInflater.from(mContext)
        val actionbarView: View = inflater.inflate(R.layout.layout_custom_actionbar, null)
        supportActionBar!!.customView = actionbarView

        //액션바 모양을 정의한다
        supportActionBar!!.setDisplayShowCustomEnabled(true)

        val txvTitle: TextView = actionbarView.findViewById(R.id.txvTitle)
        val btnBack: ImageButton = actionbarView.findViewById(R.id.ibLeft)
        val btnNone1: ImageButton = actionbarView.findViewById(R.id.ibRight1)
        val btnNone2: ImageButton = actionbarView.findViewById(R.id.ibRight2)

        txvTitle.text = ""

        btnBack.visibility = View.VISIBLE
        btnNone1.visibility = View.INVISIBLE
        btnNone2.visibility = View.INVISIBLE

        btnBack.setImageResource(R.drawable.ic_cancel)
        btnBack.setOnClickListener { onBackPressed() }
    }

    override fun onBackPressed() {
        val bleManager = BleHelper.helper.soxBleManager
        if(bleManager != null) {
            // Releases trainer control on every back exit, whether or not the test finished.
            bleManager.resetFtmsControl()
        }

        super.onBackPressed()
    }

    override fun onDeviceDisconnected(
        device: BluetoothDevice,
        reason: Int
    ) {
        // A disconnect at any point ends the test as failed.
        showFailDialog()
    }

    override fun ftmsStatusNotify(speed: Double, cadence: Int, power: Int) {
        val speedStr = String.format("%.2f", UnitUtil.distanceToUserUnit(speed))
        findViewById<TextView>(R.id.txvSpeed).text = speedStr
        findViewById<TextView>(R.id.txvSpeedUnit).text = UnitUtil.speedUnit

        if(completed) {
            findViewById<TextView>(R.id.txvProgress).text = "100%"
            findViewById<ImageView>(R.id.ivProgress).setImageResource(R.drawable.spindown_progress_100)
        } else if(stopPedal) {
            findViewById<TextView>(R.id.txvProgress).text = "80%"
            findViewById<ImageView>(R.id.ivProgress).setImageResource(R.drawable.spindown_progress_80)
        } else {
            // Until a target speed arrives, the text shows 0% and the gauge image is left as it
            // was.
            if(targetSpeed <= 0.01) {
                findViewById<TextView>(R.id.txvProgress).text = "0%"
            } else {
                // Progress runs from 40% at standstill to 80% at the target speed
                val progressVal = (((speed / targetSpeed) * 40.0) + 40.0).toInt()
                // With target 30.0 and speed 15.0, 15/30*40+40 gives 60, so the gauge shows 60%
                // with the second image; at speed 36.0 the value 88 is capped to 80, and toInt
                // truncates any fraction.
                val cappedProgressVal = if(progressVal > 80) 80 else progressVal
                if(cappedProgressVal < 60) {
                    findViewById<ImageView>(R.id.ivProgress).setImageResource(R.drawable.spindown_progress_40)
                } else if (cappedProgressVal < 80) {
                    findViewById<ImageView>(R.id.ivProgress).setImageResource(R.drawable.spindown_progress_60)
                } else if (cappedProgressVal >= 80) {
                    findViewById<ImageView>(R.id.ivProgress).setImageResource(R.drawable.spindown_progress_80)
                }
                findViewById<TextView>(R.id.txvProgress).text = String.format("%d%%", cappedProgressVal)
            }
        }
    }

    override fun ftmsControlPointResponse(
        response: UByte,
        opCode: UByte,
        resultCode: UByte,
        responseParam: ByteArray?
    ) {
        // Only replies whose response byte is 0x80 are processed; any other value fails the test.
        if(response != 0x80.toUByte()) {
            showFailDialog()
            return
        }

        // Replies to other opcodes are ignored.
        when(opCode) {
            0x13.toUByte() -> {
                // A start the trainer refused (any result but 0x01, success) ends the test as
                // failed. Without control granted, the start is refused too.
                if(resultCode != 0x01.toUByte()) {
                    showFailDialog()
                    return
                }
                // With a missing or short parameter, targetSpeed is left unchanged and the screen
                // stays on its current step. Bytes 0xB8 at index 2 and 0x0B at index 3 give raw
                // 3000, which becomes 30.0.
                if(responseParam != null && responseParam.size >= 4) {
                    // Target speed is a little-endian unsigned 16-bit value in 0.01 units
                    val targetSpeedRaw = (responseParam[3].toUByte().toUInt() shl 8) + responseParam[2].toUByte().toUInt()
                    targetSpeed = targetSpeedRaw.toDouble() / 100
                    showStartPedal()
                }
            }
        }
    }

    override fun ftmsSpinDownStatus(status: UByte, param: ByteArray?) {
        // Status 0x01 sends the ignored request and then fails (and does nothing without a
        // manager); 0x02 succeeds, 0x03 fails, 0x04 moves to stop pedalling, and other values are
        // ignored.
        when(status) {
            0x01.toUByte() -> {
                val bleManager = BleHelper.helper.soxBleManager
                if(bleManager != null) {
                    bleManager.requestFtmsSpinDownTestIgnored()
                    showFailDialog()
                }
            }
            0x02.toUByte()-> showSuccessDialog()
            0x03.toUByte() -> showFailDialog()
            0x04.toUByte() -> showStopPedal()
        }
    }

    fun showStartPedal() {
        startPedal = true
        // Sets the gauge to the 40% starting stage, which ftmsStatusNotify then raises as speed
        // climbs.
        findViewById<TextView>(R.id.txvProgress).text = "40%"
        findViewById<ImageView>(R.id.ivProgress).setImageResource(R.drawable.spindown_progress_40)
        findViewById<TextView>(R.id.txvActions).text = getString(R.string.str_spin_down_test__speed_up)
        if(targetSpeed > 0.01) {
            findViewById<TextView>(R.id.txvSpeedTargetDesc).text = String.format(getString(R.string.fmt_spin_down_test__spin_up_until_you_reach), UnitUtil.speedString(targetSpeed))
        }
    }

    fun showStopPedal() {
        stopPedal = true
        findViewById<TextView>(R.id.txvActions).text = getString(R.string.str_spin_down_test__stop_pedalling)
        findViewById<TextView>(R.id.txvSpeedTargetDesc).text = getString(R.string.str_spin_down_test__stop_pedal_desc)
    }

    fun showSuccessDialog() {
        completed = true
        // The dialog button calls finish directly, so the resetFtmsControl call in onBackPressed
        // is not reached on this path.
        showSimpleDialog("", getString(R.string.str_spin_down_test__calibration_completed), object : SimpleDialogCallback {
            override fun onClick() {
                // GoBack
                finish()
            }
        })
    }

    fun showFailDialog() {
        showSimpleDialog("", getString(R.string.str_spin_down_test__calibration_failed), object : SimpleDialogCallback {
            override fun onClick() {
                // GoBack
                finish()
            }
        })
    }
}
