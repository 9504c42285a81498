/*
 * Discovers the standard Bluetooth LE fitness services on a connected trainer or sensor,
 * subscribes to their data, and turns the raw packets into callbacks on `listener`. The GATT
 * callback first stores the `BluetoothGatt`, then looks up the Device Information, FTMS, CSC and
 * Cycling Power services and caches their characteristics in the `m...Char` fields. `initialize`
 * reads those fields to queue reads and to enable indications and notifications, and each
 * subscription routes its packets to one of the `handle...` parsers. The `request...` methods
 * write opcode packets to the FTMS control point, and its indicated replies come back through
 * `handleFtmsControlPointResponse`. When an FTMS bike data characteristic is present, the CSC and
 * CP parsers leave speed, cadence and power to it.
 */
package com.zalrezo.t_sox.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder
import no.nordicsemi.android.ble.data.Data

open class SoxBleManager(ctx: Context) : BaseSoxBleManager(ctx) {
    /**
     * Each dispatch checks this object against one callback interface
     * (`DeviceInformationServiceCallbacks`, `FTMServiceCallbacks` or `CSCCPServiceCallbacks`) and
     * sends nothing if it does not implement that interface, so one listener may implement any
     * subset of them.
     */
    var listener: Any? = null

    /**
     * Set in `isRequiredServiceSupported` before any lookup, because `findService` and
     * `hasService` search this object's service list and find nothing while it is null.
     */
    private var mBluetoothGatt: BluetoothGatt? = null

    protected var mDeviceInformationService: BluetoothGattService? = null
    protected var mModelNumberChar: BluetoothGattCharacteristic? = null
    protected var mSerialNumberChar: BluetoothGattCharacteristic? = null
    protected var mHardwareRevisionChar: BluetoothGattCharacteristic? = null
    protected var mFirmwareRevisionChar: BluetoothGattCharacteristic? = null

    protected var mFTMService: BluetoothGattService? = null
    protected var mFTMSFeatureChar: BluetoothGattCharacteristic? = null
    protected var mFTMSBikeDataChar: BluetoothGattCharacteristic? = null
    protected var mFTMSControlPointChar: BluetoothGattCharacteristic? = null
    protected var mFTMSStatusChar: BluetoothGattCharacteristic? = null

    protected var mCSCService: BluetoothGattService? = null
    protected var mCSCFeatureChar: BluetoothGattCharacteristic? = null
    protected var mCSCFeatureInt16: Int? = 0
    protected var mCSCMeasurementChar: BluetoothGattCharacteristic? = null

    protected var mCPService: BluetoothGattService? = null
    protected var mCPFeatureChar: BluetoothGattCharacteristic? = null
    protected var mCPFeatureInt32: Int? = 0
    protected var mCPMeasurementChar: BluetoothGattCharacteristic? = null

    /**
     * The callback's discovery step fills the characteristic fields that `initialize` and the
     * public methods read later, so a characteristic left null here is silently skipped everywhere
     * else.
     */
    override fun getGattCallback() = object : BleManagerGattCallback() {
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            // Must be stored before `checkServiceSupported` runs, because that method goes through
            // `findService`, which reads `mBluetoothGatt`.
            mBluetoothGatt = gatt

            return checkServiceSupported(gatt)
        }

        override fun isOptionalServiceSupported(gatt: BluetoothGatt) = super.isOptionalServiceSupported(gatt)

        @SuppressLint("WrongConstant")
        override fun initialize() {
            // The Device Information strings and the FTMS feature read are grouped into one atomic
            // queue, so they run back to back as a single unit. Each read is added only if
            // discovery found its characteristic.
            val queue = beginAtomicRequestQueue()
            mModelNumberChar?.let {
                queue.add(readCharacteristic(it).with { device, data ->
                    if (listener is DeviceInformationServiceCallbacks)
                        (listener as DeviceInformationServiceCallbacks).onModelNumberResponse(String(data.value!!))
                })
            }
            mSerialNumberChar?.let {
                queue.add(readCharacteristic(it).with { device, data ->
                    if (listener is DeviceInformationServiceCallbacks)
                        (listener as DeviceInformationServiceCallbacks).onSerialNumberResponse(String(data.value!!))
                })
            }
            mHardwareRevisionChar?.let {
                queue.add(readCharacteristic(it).with { device, data ->
                    if (listener is DeviceInformationServiceCallbacks)
                        (listener as DeviceInformationServiceCallbacks).onHardwareRevisionResponse(String(data.value!!))
                })
            }

            mFirmwareRevisionChar?.let {
                queue.add(readCharacteristic(it).with { device, data ->
                    if (listener is DeviceInformationServiceCallbacks)
                        (listener as DeviceInformationServiceCallbacks).onFirmwareRevisionResponse(String(data.value!!))
                })
            }

            mFTMSFeatureChar?.let {
                queue.add(readCharacteristic(it).with { device, data ->
                    handleFtmsFeatureData(data)
                })
            }
            // The subscriptions below are enqueued one by one after the atomic read queue, and
            // each one is added only if its characteristic was found.
            queue.enqueue()

            // The control point uses indications rather than notifications, and every reply to a
            // `request...` write comes back through this callback.
            mFTMSControlPointChar?.let {
                enableIndications(it).enqueue()
                setIndicationCallback(it).with { device, data ->
                    handleFtmsControlPointResponse(data)
                }
            }

            mFTMSStatusChar?.let {
                enableNotifications(it).enqueue()
                setNotificationCallback(it).with { device, data ->
                    handleFtmsStatusData(data)
                }
            }

            mFTMSBikeDataChar?.let {
                enableNotifications(it).enqueue()
                setNotificationCallback(it).with { device, data ->
                    handleFtmsBikeData(data)
                }
            }

            mCSCMeasurementChar?.let {
                enableNotifications(it).enqueue()
                setNotificationCallback(it).with { device, data ->
                    handleCSCMeasurement(data)
                }
            }

            mCPMeasurementChar?.let {
                enableNotifications(it).enqueue()
                setNotificationCallback(it).with { device, data ->
                    handleCPMeasurement(data)
                }
            }
        }

        // Characteristics are matched on characters 4 to 8 of their UUID string, which hold the
        // 16-bit short ID inside the base UUID. For example,
        // "00002a24-0000-1000-8000-00805f9b34fb" gives "2a24". A characteristic with no matching
        // case is ignored, and if a service holds a duplicate ID, the last one wins.
        private fun checkServiceSupported(gatt: BluetoothGatt): Boolean {

            // Device Information
            findService("0000180a")?.also {
                mDeviceInformationService = it

                it.characteristics.map {
                    when (it.uuid.toString().toLowerCase().substring(4, 8)) {
                        "2a24" -> mModelNumberChar = it
                        "2a25" -> mSerialNumberChar = it
                        "2a27" -> mHardwareRevisionChar = it
                        "2a26" -> mFirmwareRevisionChar = it
                    }
                }
            }

            // FTMS 0x1826
            val ftms = findService("00001826")?.also {
                mFTMService = it
                mFTMService?.apply {
                    characteristics.map {
                        when (it.uuid.toString().toLowerCase().substring(4, 8)) {
                            "2ad2" -> mFTMSBikeDataChar = it
                            "2acc" -> mFTMSFeatureChar = it
                            "2ad9" -> mFTMSControlPointChar =
                                it
                            "2ada" -> mFTMSStatusChar = it
                        }
                    }
                }
            }


            // CSC 0x1816
            val csc = findService("00001816")?.also {
                mCSCService = it
                mCSCService?.apply {
                    characteristics.map {
                        when (it.uuid.toString().toLowerCase().substring(4, 8)) {
                            "2a5c" -> mCSCFeatureChar = it
                            "2a5b" -> mCSCMeasurementChar = it
                        }
                    }
                }
            }

            // CP
            val cp = findService("00001818")?.also {
                mCPService = it
                mCPService?.apply {
                    characteristics.map {
                        when (it.uuid.toString().toLowerCase().substring(4, 8)) {
                            "2a65" -> mCPFeatureChar = it
                            "2a63" -> mCPMeasurementChar = it
                        }
                    }
                }
            }

            // The device is accepted if it has FTMS alone, or if it has both CSC and Cycling
            // Power. Device Information never affects the result, and a device with only one of
            // CSC or CP is rejected.
            return if (ftms != null) {
                true
            } else {
                !(csc == null || cp == null)
            }
        }

        override fun onServicesInvalidated() {

        }

        // First checks the connected GATT services by the first eight characters of each UUID,
        // then falls back to the service UUIDs advertised in `scanResult`'s scan record, and
        // returns false only if both checks miss.
        fun hasService(shortServiceUUID: String): Boolean {
            val lookup = shortServiceUUID.toLowerCase()

            mBluetoothGatt?.apply {
                services.map {
                    if (it.uuid.toString().toLowerCase().substring(0, 8).contains(lookup)) {
                        return true
                    }
                }
            }

            scanResult!!.scanRecord?.serviceUuids?.map {
                if (it.uuid.toString().contains(lookup)) {
                    return true
                }
            }

            return false
        }


        // Returns the first GATT service whose first eight UUID characters contain the lowercased
        // short ID, or null if none matches or `mBluetoothGatt` is not set yet.
        fun findService(shortServiceUUID: String): BluetoothGattService? {
            val lookup = shortServiceUUID.toLowerCase()

            mBluetoothGatt?.apply {
                services.map {
                    if (it.uuid.toString().toLowerCase().substring(0, 8).contains(lookup)) {
                        return it
                    }
                }
            }

            return null
        }

    }

    //FTMS Control
    fun requestFtmsControlPermission() {
        // Each control point write is an opcode byte, sometimes followed by parameters. When the
        // control point characteristic was not found, nothing is sent and no error is raised.
        val opCode = 0x00.toByte()
        val packet = byteArrayOf(opCode)
        mFTMSControlPointChar?.also {
            writeCharacteristic(it, packet).enqueue()
        }
    }

    fun resetFtmsControl(){
        val opCode = 0x01.toByte()
        val packet = byteArrayOf(opCode)
        mFTMSControlPointChar?.also {
            writeCharacteristic(it, packet).enqueue()
        }
    }

    /**
     * Sends opcode 0x13 followed by the option byte 0x01. `requestFtmsSpinDownTestIgnored` sends
     * the same opcode with 0x02 instead.
     */
    fun requestFtmsSpinDownTestStart(){
        val opCode = 0x13.toByte()
        val chosenOpt = 0x01.toByte()
        val packet = byteArrayOf(opCode, chosenOpt)
        mFTMSControlPointChar?.also {
            writeCharacteristic(it, packet).enqueue()
        }
    }

    fun requestFtmsSpinDownTestIgnored(){
        val opCode = 0x13.toByte()
        val chosenOpt = 0x02.toByte()
        val packet = byteArrayOf(opCode, chosenOpt)
        mFTMSControlPointChar?.also {
            writeCharacteristic(it, packet).enqueue()
        }
    }

    /**
     * The power is cut to 16 bits and sent low byte first. For example, 250 is 0x00FA and goes out
     * as 05 FA 00.
     */
    fun requestFtmsSetTargetPower(targetPower: Int){
        val opCode = 0x05.toByte()

        val buffer = ByteBuffer.allocate(2)
        buffer.order(ByteOrder.BIG_ENDIAN)
        buffer.putShort(targetPower.toShort())

        // The buffer was written big-endian, so index 1 holds the low byte and index 0 the high
        // byte. Reversing them here puts the value in little-endian order.
        val packet = byteArrayOf(opCode, buffer[1], buffer[0])
        mFTMSControlPointChar?.also {
            writeCharacteristic(it, packet).enqueue()
        }
    }

    /**
     * The value is sent in tenths of a millimetre, and only its low 16 bits are kept, so it can
     * hold up to 65535, which is 6553.5 mm. For example, 2100 mm becomes 21000, which is 0x5208,
     * and goes out as 12 08 52.
     */
    fun requestFtmsSetWheelCircumference(circumferenceInMM: Int){
        val opCode = 0x12.toByte()

        val buffer = ByteBuffer.allocate(4)
        buffer.order(ByteOrder.BIG_ENDIAN)
        buffer.putInt(circumferenceInMM * 10)

        val packet = byteArrayOf(opCode, buffer[3], buffer[2])
        mFTMSControlPointChar?.also {
            writeCharacteristic(it, packet).enqueue()
        }
    }

    /**
     * Packets shorter than six bytes are dropped without any callback. Otherwise bit 0x80 of byte
     * 5 is reported as the spin-down control support flag.
     */
    fun handleFtmsFeatureData(data: Data) {
        if (data.size() < 6) {
            return
        }

        val controlTest = data.getByte(5)!!.toUInt()
        val isSupported = (controlTest and 128u) > 0u

        if (listener is FTMServiceCallbacks) {
            (listener as FTMServiceCallbacks).ftmsSpinDownControlSupported(isSupported)
        }
    }

    /**
     * Only status packets whose first byte is 0x14 are passed on. Byte 1 is reported as the
     * spin-down status, byte 2 is skipped, and any bytes from index 3 onward are passed as the
     * parameter, or null if there are none. The packet must hold at least two bytes.
     */
    fun handleFtmsStatusData(data: Data) {
        val opCode = data.getByte(0)!!.toUByte()
        if (opCode != 0x14.toUByte()) {
            return
        }

        val spinDownStatus = data.getByte(1)!!.toUByte()
        var parameter: ByteArray? = null
        if (data.size() > 3) {
            parameter = data.value!!.copyOfRange(3, data.size())
        }

        if (listener is FTMServiceCallbacks) {
            (listener as FTMServiceCallbacks).ftmsSpinDownStatus(spinDownStatus, parameter)
        }
    }

    /**
     * Optional fields are laid out in flag-bit order, so `pos` must move past every field that is
     * present, even ones that are not reported, or the later fields are read from the wrong
     * offset. For example, with flags 0x44, speed is read at byte 2, cadence at byte 4 and power
     * at byte 6.
     */
    fun handleFtmsBikeData(data: Data) {
        val flagsByte0 = data.getByte(0)!!.toUByte()
        val flagsByte1 = data.getByte(1)!!.toUByte()

        var pos = 2

        // get speed, which is present only while the More Data flag (bit 0) is clear
        var speed = 0.0
        // Speed is in units of 0.01, so a raw value of 2550 gives 25.5. If this field is absent,
        // speed is reported as 0.0.
        if ((flagsByte0 and 0x01u) <= 0u) {
            speed = data.getIntValue(Data.FORMAT_UINT16_LE, pos)!!.times(0.01)
            pos += 2
        }

        var cadence = 0
        // Cadence is in half units and is truncated to an Int, so a raw value of 181 gives 90. It
        // stays 0 when bit 0x04 is clear.
        if ((flagsByte0 and 0x02u) > 0u) pos += 2 // avrgSpeed
        if ((flagsByte0 and 0x04u) > 0u) {
            cadence = data.getIntValue(Data.FORMAT_UINT16_LE, pos)!!.toDouble().times(0.5).toInt()
            pos += 2
        }
        if ((flagsByte0 and 0x08u) > 0u) pos += 2 // avrgCadence
        if ((flagsByte0 and 0x10u) > 0u) pos += 3 // totalDistance
        if ((flagsByte0 and 0x20u) > 0u) pos += 2 // resistanceLevel

        var curPower = 0
        // Power is a signed 16-bit value and is reported as 0 when bit 0x40 is clear.
        if ((flagsByte0 and 0x40u) > 0u) {
            // get current power
            curPower = data.getIntValue(Data.FORMAT_SINT16_LE, pos)!!
            pos += 2
        }

        if (listener is FTMServiceCallbacks) {
            (listener as FTMServiceCallbacks).ftmsStatusNotify(speed, cadence, curPower)
        }
    }

    /**
     * Replies shorter than three bytes are dropped. Otherwise the reply passes on the response
     * opcode, the echoed request opcode and the result code, plus any bytes after them as the
     * parameter, or null if there are none.
     */
    fun handleFtmsControlPointResponse(data: Data) {
        if (data.size() < 3) {
            return
        }

        val responseOpCode = data.getByte(0)!!.toUByte()
        val requestOpCode = data.getByte(1)!!.toUByte()
        val resultCode = data.getByte(2)!!.toUByte()
        var parameter: ByteArray? = null
        if (data.size() > 3) {
            parameter = data.value!!.copyOfRange(3, data.size())
        }

        if (listener is FTMServiceCallbacks) {
            (listener as FTMServiceCallbacks).ftmsControlPointResponse(
                responseOpCode,
                requestOpCode,
                resultCode,
                parameter
            )
        }
    }

    /**
     * These hold the previous CSC packet's counters, so each packet is measured against the one
     * before it. They start at 0, so the first packet of each kind only seeds them and reports
     * nothing.
     */
    var cumulativeWheelRevolutions = 0
    var lastWheelEventTime = 0
    var cumulativeCrankRevolution = 0
    var lastCrankEventTime = 0

    fun handleCSCMeasurement(data: Data) {
        val flags = data.getByte(0)!!.toUByte()
        var pos = 1

        // Wheel data is a 32-bit revolution count followed by a 16-bit event time in units of
        // 1/1024 s. The time wraps at 0x10000. For example, going from 65000 to 1000 gives 65536 -
        // 65000 + 1000 = 1536 ticks.
        if ((flags and 0x01u) > 0u) {
            // Ready for Wheel Measerument Data
            val wheelRevolutions = data.getIntValue(Data.FORMAT_UINT32_LE, pos)!!
            val wheelRevDelta = wheelRevolutions - cumulativeWheelRevolutions
            pos += 4

            val lastWheelEvent = data.getIntValue(Data.FORMAT_UINT16_LE, pos)!!
            val timeDelta =
                if (lastWheelEvent >= lastWheelEventTime) lastWheelEvent - lastWheelEventTime else
                    0x10000 - lastWheelEventTime + lastWheelEvent

            pos += 2

            // RPM is skipped on the first sample, because the stored count is still 0, and also
            // when the event time has not changed, which would mean dividing by a zero time delta.
            val canCalculateRPM =
                !(cumulativeWheelRevolutions == 0 || lastWheelEvent == lastWheelEventTime)

            if (canCalculateRPM) {
                // 60 * 1024 = 61440
                val rpm = 61440 * wheelRevDelta.toDouble() / timeDelta
                if (listener is CSCCPServiceCallbacks) {
                    (listener as CSCCPServiceCallbacks).wheelRPMNotify(rpm.toInt())

                    // standalone CSC Service speed.Notify
                    if (mFTMSBikeDataChar == null) {
                        // Try to use RPM
                        (listener as CSCCPServiceCallbacks).speedNotify(rpm.toInt() * 60)
                    }
                }
            }

            cumulativeWheelRevolutions = wheelRevolutions
            lastWheelEventTime = lastWheelEvent
        }

        // Cadence from CSC
        if (mFTMSBikeDataChar != null
            ||
            //Crank Revolution Data Present
            (flags and 0x02u) <= 0u
        ) {
            return
        }

        val crankRevolutions = data.getIntValue(Data.FORMAT_UINT16_LE, pos)!!
        pos += 2
        // Crank revolutions are a 16-bit count, so both the count and the event time are unwrapped
        // at 0x10000 in the same way as the wheel time.
        var crankRevDelta =
            if (crankRevolutions >= cumulativeCrankRevolution) {
                crankRevolutions - cumulativeCrankRevolution
            } else {
                crankRevolutions + (0x10000 - cumulativeCrankRevolution)
            }

        val lastCrankEvent = data.getIntValue(Data.FORMAT_UINT16_LE, pos)!!
        val timeDelta =
            if (lastCrankEvent >= lastCrankEventTime) {
                lastCrankEvent - lastCrankEventTime
            } else {
                lastCrankEvent + (0x10000 - lastCrankEventTime)
            }

        pos += 2

        // Cadence uses the same first-sample and zero-time-delta guard and the same 61440 factor
        // as the wheel RPM.
        val canCalculateRPM =
            !(cumulativeCrankRevolution == 0 || lastCrankEvent == lastCrankEventTime)

        if (canCalculateRPM) {
            val rpm = 61440 * crankRevDelta.toDouble() / timeDelta
            if (listener is CSCCPServiceCallbacks) {
                (listener as CSCCPServiceCallbacks).cadenceNotify(rpm.toInt())
            }
        }

        cumulativeCrankRevolution = crankRevolutions
        lastCrankEventTime = lastCrankEvent
    }

    // Cycling Power
    fun handleCPMeasurement(data: Data) {
        // The flags are read but do not change the parsing. Power is always read as the signed
        // 16-bit value at bytes 2 and 3.
        val cpFlags = data.getIntValue(Data.FORMAT_UINT16_LE, 0)

        var pos = 2

        // 2-3 curPower
        val curPower = data.getIntValue(Data.FORMAT_SINT16_LE, pos)
        pos += 2

        // Power is reported here only when there is no FTMS bike data characteristic, because
        // otherwise `handleFtmsBikeData` reports it.
        if (mFTMSBikeDataChar != null) {
            return
        }

        if (listener is CSCCPServiceCallbacks) {
            (listener as CSCCPServiceCallbacks).powerNotify(curPower!!)
        }
    }



}
