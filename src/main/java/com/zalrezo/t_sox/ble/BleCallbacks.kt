/*
 * Receives connection events relayed by BleHelper. Only onDeviceDisconnected must be implemented;
 * the other methods default to no-ops.
 */
package com.zalrezo.t_sox.ble

import android.bluetooth.BluetoothDevice

interface BleCallbacks {

    fun onDeviceConnected(device: BluetoothDevice) {}
    fun onDeviceFailedToConnect(device: BluetoothDevice,
                                                reason: Int) {}
    fun onDeviceReady(device: BluetoothDevice) {}
    fun onDeviceDisconnected(device: BluetoothDevice,
                                             reason: Int)
}
