/*
 * Callbacks that receive the serial number, firmware revision, hardware revision and model number
 * as strings.
 */
package com.zalrezo.t_sox.ble

interface DeviceInformationServiceCallbacks {
    fun onSerialNumberResponse(serialNumber: String)
    fun onFirmwareRevisionResponse(firmwareRevision: String)
    fun onHardwareRevisionResponse(hardwareRevision: String)
    fun onModelNumberResponse(modelNumber: String)
}
