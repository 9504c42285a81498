package com.zalrezo.t_sox.ble

/**
 * The opt-in is needed for the UByte parameters. Only ftmsStatusNotify must be
 * implemented; the other methods default to no-ops.
 */
@OptIn(ExperimentalUnsignedTypes::class)
interface FTMServiceCallbacks {
    fun ftmsStatusNotify(speed: Double, cadence: Int, power: Int)
    fun ftmsControlPointResponse(response: UByte, opCode: UByte, resultCode: UByte, responseParam: ByteArray?) {}
    fun ftmsSpinDownStatus(status: UByte, param: ByteArray?) {}
    fun ftmsSpinDownControlSupported(supported: Boolean) {}
}
