/*
 * Callbacks that receive power, speed, cadence and wheel RPM values as integers.
 */
package com.zalrezo.t_sox.ble

interface CSCCPServiceCallbacks {
    fun powerNotify(power: Int)
    fun speedNotify(speedWithoutWheelCircumference: Int)
    fun cadenceNotify(cadence: Int)
    fun wheelRPMNotify(wheelRPM: Int)
}
