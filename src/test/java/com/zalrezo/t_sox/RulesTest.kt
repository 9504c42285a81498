/*
 * Unit tests of SoxBleManager's parsers and of SettingsActivity's sensor storage. Manager
 * subclasses SoxBleManager and installs a Recorder listener that logs each callback as a string.
 * Manager can also preset the FTMS bike data characteristic, which is how the manager tells that a
 * trainer provides FTMS data. Tests feed raw Data frames to the handle methods and compare the
 * logged strings in order.
 */
package com.zalrezo.t_sox

import android.content.Context
import com.zalrezo.t_sox.Peripheral.Companion.sensor
import com.zalrezo.t_sox.activities.SettingsActivity
import com.zalrezo.t_sox.ble.CSCCPServiceCallbacks
import com.zalrezo.t_sox.ble.FTMServiceCallbacks
import com.zalrezo.t_sox.ble.SoxBleManager
import no.nordicsemi.android.ble.data.Data
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /** Records what the manager's parsers hand on. */
    class Recorder : CSCCPServiceCallbacks, FTMServiceCallbacks {
        val calls = mutableListOf<String>()
        override fun powerNotify(power: Int) { calls += "power $power" }
        override fun speedNotify(speedWithoutWheelCircumference: Int) { calls += "speed $speedWithoutWheelCircumference" }
        override fun cadenceNotify(cadence: Int) { calls += "cadence $cadence" }
        override fun wheelRPMNotify(wheelRPM: Int) { calls += "wheel $wheelRPM" }
        override fun ftmsStatusNotify(speed: Double, cadence: Int, power: Int) { calls += "ftms $speed $cadence $power" }
        override fun ftmsControlPointResponse(response: UByte, opCode: UByte, resultCode: UByte, responseParam: ByteArray?) {
            calls += "response $response $opCode $resultCode ${responseParam?.toList()}"
        }
        override fun ftmsSpinDownStatus(status: UByte, param: ByteArray?) { calls += "status $status ${param?.toList()}" }
        override fun ftmsSpinDownControlSupported(supported: Boolean) { calls += "spin-down $supported" }
    }

    class Manager(context: Context, ftmsBikeData: Boolean) : SoxBleManager(context) {
        init {
            listener = Recorder()
            // A non-null bike data characteristic is enough to make CSC speed, cadence and cycling
            // power defer to FTMS; its properties are irrelevant.
            if (ftmsBikeData) mFTMSBikeDataChar = Peripheral.characteristic(0x2ad2, 0)
        }
        fun calls() = (listener as Recorder).calls
    }

    private fun manager(ftmsBikeData: Boolean = false) = Manager(RuntimeEnvironment.getApplication(), ftmsBikeData)
    private fun data(vararg bytes: Int) = Data(ByteArray(bytes.size) { bytes[it].toByte() })

    @Test
    fun ftmsBikeDataReadsTheFieldsItsFlagsName() {
        val m = manager()
        // Flags 0x0000 leave the More Data bit clear, so speed follows: 0x2710 = 10000 in units of
        // 0.01 gives 100.0. Cadence and power are absent and reported as 0.
        m.handleFtmsBikeData(data(0x00, 0x00, 0x10, 0x27))
        // speed, average speed, cadence, average cadence, 3-byte distance, resistance, power
        m.handleFtmsBikeData(data(0x7e, 0x00, 0xe8, 0x03, 9, 9, 0xb4, 0x00, 9, 9, 9, 9, 9, 9, 9, 0xfa, 0x00))
        // More Data set: no speed, cadence and power follow the flags
        m.handleFtmsBikeData(data(0x45, 0x00, 0xb4, 0x00, 0xfa, 0x00))
        // In the second frame, speed 1000 gives 10.0 and cadence 180 in half-rpm gives 90; the 9
        // bytes of fields not reported are skipped, and power 0xfa is 250. In the third frame,
        // flags 0x45 give cadence and power only.
        assertEquals(listOf("ftms 100.0 0 0", "ftms 10.0 90 250", "ftms 0.0 90 250"), m.calls())
    }

    @Test
    fun cscRevolutionsRollOverAndDeferToFtms() {
        // Event times are in 1/1024 s and wrap at 65536: 500 + 65536 - 65000 = 1036 ticks. Two
        // wheel revolutions give 2 × 1024 × 60 / 1036 = 118. The crank moves from 65530 to 4,
        // which is 10 revolutions and gives 593. Speed is 118 × 60 = 7080.
        val first = data(0x03, 100, 0, 0, 0, 0xe8, 0xfd, 0xfa, 0xff, 0xe8, 0xfd)
        val second = data(0x03, 102, 0, 0, 0, 0xf4, 0x01, 0x04, 0x00, 0xf4, 0x01)
        val alone = manager()
        alone.handleCSCMeasurement(first)
        // The first frame gives no previous sample to compare, so nothing is reported.
        assertEquals(listOf<String>(), alone.calls())
        alone.handleCSCMeasurement(second)
        assertEquals(listOf("wheel 118", "speed 7080", "cadence 593"), alone.calls())

        val withFtms = manager(ftmsBikeData = true)
        withFtms.handleCSCMeasurement(first)
        withFtms.handleCSCMeasurement(second)
        // With FTMS present, only wheel rpm is still handed on.
        assertEquals(listOf("wheel 118"), withFtms.calls())
    }

    @Test
    fun cyclingPowerIsHandedOnOnlyWithoutFtms() {
        val alone = manager()
        alone.handleCPMeasurement(data(0x00, 0x00, 0xfa, 0x00))
        val withFtms = manager(ftmsBikeData = true)
        withFtms.handleCPMeasurement(data(0x00, 0x00, 0xfa, 0x00))
        assertEquals(listOf("power 250"), alone.calls())
        assertEquals(listOf<String>(), withFtms.calls())
    }

    @Test
    fun controlPointAndStatusCarryTheBytesAfterTheHeader() {
        val m = manager()
        // After the 0x80, the request op code 0x13 and the result 1, the remaining four bytes are
        // passed as signed bytes, so 0xb8 shows as -72. With exactly three bytes the parameter is
        // null, and a two-byte frame reports nothing.
        m.handleFtmsControlPointResponse(data(0x80, 0x13, 0x01, 0x00, 0x00, 0xb8, 0x0b))
        m.handleFtmsControlPointResponse(data(0x80, 0x00, 0x01))
        m.handleFtmsControlPointResponse(data(0x80, 0x00))
        // Only the 0x14 frames are reported: the status is the second byte and the parameter
        // starts at the fourth, null when absent. The 0x12 frame yields nothing.
        m.handleFtmsStatusData(data(0x14, 0x02))
        m.handleFtmsStatusData(data(0x14, 0x04, 0x00, 0x09))
        m.handleFtmsStatusData(data(0x12, 0x02))
        assertEquals(listOf("response 128 19 1 [0, 0, -72, 11]", "response 128 0 1 null", "status 2 null", "status 4 [9]"), m.calls())
    }

    @Test
    fun spinDownSupportIsBitSevenOfTheSixthFeatureByte() {
        val m = manager()
        // All bits except bit 7 of the sixth byte give false, and a five-byte frame is ignored.
        m.handleFtmsFeatureData(data(0, 0, 0, 0, 0, 0x80))
        m.handleFtmsFeatureData(data(0xff, 0xff, 0xff, 0xff, 0xff, 0x7f))
        m.handleFtmsFeatureData(data(0, 0, 0, 0, 0x80))
        assertEquals(listOf("spin-down true", "spin-down false"), m.calls())
    }

    @Test
    fun sensorsAreUpsertedAndRemovedByMacAddress() {
        // The activity is built without setup; the storage methods need no lifecycle.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).get()
        val (a, b) = listOf(sensor("A", "C0:00:00:00:00:01"), sensor("B", "C0:00:00:00:00:02"))
        // Removing from an empty store leaves nothing, so loadSensorData returns null.
        activity.removeSensorData(a.mac_address)
        assertNull(activity.loadSensorData())
        activity.saveSensorData(a)
        activity.saveSensorData(b)
        // Saving with an existing mac replaces that entry and moves it to the end, which gives [B,
        // A2].
        activity.saveSensorData(a.copy(name = "A2"))
        activity.removeSensorData("C0:00:00:00:00:03")
        assertEquals(listOf(b, a.copy(name = "A2")), activity.loadSensorData()!!.sensorDataList)
        activity.removeSensorData(b.mac_address)
        assertEquals(listOf(a.copy(name = "A2")), activity.loadSensorData()!!.sensorDataList)
    }
}
