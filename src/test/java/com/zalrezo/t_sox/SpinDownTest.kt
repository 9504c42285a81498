/*
 * Robolectric tests that drive the app's settings, spin-down intro and spin-down test screens
 * against a Peripheral, plus unit conversions in UnitUtil. Preferences are shared through
 * Peripheral's prefs, and setUp calls Peripheral.reset() before each test. Tests that need a
 * trainer call connectTrainer first. They then feed bytes to the trainer's characteristics with
 * notify and check what the activity shows, or what it wrote back as seen through written().
 */
package com.zalrezo.t_sox

import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrezo.t_sox.Peripheral.Companion.prefs
import com.zalrezo.t_sox.Peripheral.Companion.until
import com.zalrezo.t_sox.activities.SettingsActivity
import com.zalrezo.t_sox.activities.SpinDownIntraActivity
import com.zalrezo.t_sox.activities.SpinDownTestActivity
import com.zalrezo.t_sox.ble.BleHelper
import com.zalrezo.t_sox.utils.UnitUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SpinDownTest {
    private lateinit var trainer: Peripheral

    @Before
    fun setUp() = Peripheral.reset()

    /**
     * Builds a fresh Peripheral, connects and accepts it, then gives until the readiness check of
     * the BLE helper's manager, so the screens built afterwards see a ready connection.
     */
    private fun connectTrainer() {
        trainer = Peripheral()
        trainer.connect()
        trainer.accept()
        until { BleHelper.helper.soxBleManager!!.isReady }
    }

    private fun TextView.string() = text.toString()
    /**
     * Reads the standard message view of the most recent dialog, so it reflects whichever dialog
     * opened last.
     */
    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).string()

    @Test
    fun settingsShowAndStoreTheUnit() {
        // userUnit 1 is stored before the activity is built, so the screen opens showing Imperial
        // with the switch checked; each click flips the stored value between 1 and 0, and the
        // label changes with it.
        prefs.edit().putInt("userUnit", 1).commit()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val switch = activity.findViewById<Switch>(R.id.swUnitSwitch)
        assertEquals("Imperial", activity.findViewById<TextView>(R.id.txvUnitStatus).string())
        assertTrue(switch.isChecked)
        switch.performClick()
        assertEquals(0, prefs.getInt("userUnit", -1))
        assertEquals("Metric", activity.findViewById<TextView>(R.id.txvUnitStatus).string())
        switch.performClick()
        assertEquals(1, prefs.getInt("userUnit", -1))
    }

    @Test
    fun introOpensTheTestAndClosesOnDisconnect() {
        // With no trainer connected, Next starts SpinDownTestActivity and finishes the intro.
        val next = Robolectric.buildActivity(SpinDownIntraActivity::class.java).setup().get()
        next.findViewById<Button>(R.id.btnNext).performClick()
        assertEquals(SpinDownTestActivity::class.java.name, shadowOf(next).nextStartedActivity.component!!.className)
        assertTrue(next.isFinishing)

        // A connected trainer whose shadow GATT reports a disconnection must make a freshly built
        // intro finish.
        connectTrainer()
        val intro = Robolectric.buildActivity(SpinDownIntraActivity::class.java).setup().get()
        shadowOf(trainer.gatt).notifyDisconnection(trainer.address)
        until { intro.isFinishing }
    }

    @Test
    fun spinDownRunsThroughTheTrainersControlPoint() {
        connectTrainer()
        val activity = Robolectric.buildActivity(SpinDownTestActivity::class.java).setup().get()
        // The activity writes 0x13, 0x01 to the trainer when it starts, and the control-point
        // response must come after that write.
        until { trainer.written() == listOf(0x13, 0x01) }
        trainer.notify(trainer.controlPoint, 0x80, 0x13, 0x01, 0x00, 0x00, 0xb8, 0x0b)
        assertEquals("40%", activity.findViewById<TextView>(R.id.txvProgress).string())
        assertEquals("Speed up", activity.findViewById<TextView>(R.id.txvActions).string())
        assertEquals("Spin up until you reach 30.0 km/h", activity.findViewById<TextView>(R.id.txvSpeedTargetDesc).string())
        trainer.notify(trainer.bikeData, 0x00, 0x00, 0xdc, 0x05)
        assertEquals("15.00", activity.findViewById<TextView>(R.id.txvSpeed).string())
        assertEquals("60%", activity.findViewById<TextView>(R.id.txvProgress).string())
        // Status notifications that begin with 0x14 move the screen on: 0x04 asks to stop
        // pedalling, 0x02 opens the completed dialog and 0x03 the failed one.
        trainer.notify(trainer.status, 0x14, 0x04)
        assertEquals("Stop pedalling", activity.findViewById<TextView>(R.id.txvActions).string())
        trainer.notify(trainer.status, 0x14, 0x02)
        assertEquals("Calibration completed", dialogMessage())
        trainer.notify(trainer.status, 0x14, 0x03)
        assertEquals("Calibration failed", dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs what the button click queued on the main looper, so the activity has finished
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)

        // Leaving the screen writes 0x01 to the trainer.
        activity.onBackPressed()
        until { trainer.written() == listOf(0x01) }

        Robolectric.buildActivity(SpinDownTestActivity::class.java).setup()
        until { trainer.written() == listOf(0x13, 0x01) }
        // A new test screen writes 0x13, 0x01 again, and a response with 0x05 where the earlier
        // one had 0x01 must bring up the failed dialog at once.
        trainer.notify(trainer.controlPoint, 0x80, 0x13, 0x05)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Calibration failed", dialogMessage())
    }

    @Test
    fun unitUtilConvertsAndFormats() {
        // Relies on no userUnit being stored at test start, since settingsShowAndStoreTheUnit
        // leaves it at 1; unit 0 keeps distances as given.
        assertEquals(0, UnitUtil.getUnit())
        assertEquals("km/h", UnitUtil.speedUnit)
        assertEquals(10.0, UnitUtil.distanceToUserUnit(10.0), 0.0)
        prefs.edit().putInt("userUnit", 1).commit()
        assertEquals(1, UnitUtil.getUnit())
        // With unit 1, 10 km becomes 6.21371192 miles, and speedString rounds that to one decimal
        // as 6.2 mph.
        assertEquals(6.21371192, UnitUtil.distanceToUserUnit(10.0), 1e-9)
        assertEquals("6.2 mph", UnitUtil.speedString(10.0))
        // 3725 s is 1 h 2 min 5 s and prints as 1:02:05; 125 s has no hours and prints as 2:05.
        assertEquals(listOf("1:02:05", "2:05"), listOf(UnitUtil.timeString(3725), UnitUtil.timeString(125)))
        // floatString2f keeps at least one decimal and at most two, so 2.0 stays 2.0 and 1.25
        // stays 1.25.
        assertEquals(listOf("1.5", "2.0", "1.25"), listOf(1.5, 2.0, 1.25).map { UnitUtil.floatString2f(it) })
        assertEquals(1.0, UnitUtil.cm2inch(2.54), 1e-9)
        assertEquals(2.54, UnitUtil.inch2cm(1.0), 1e-9)
        // kg2lbs(0.908) giving 2.0, together with its inverse, fixes the factor at 0.454 kg per
        // pound.
        assertEquals(2.0, UnitUtil.kg2lbs(0.908), 1e-9)
        assertEquals(0.908, UnitUtil.lbs2kg(2.0), 1e-9)
    }
}
