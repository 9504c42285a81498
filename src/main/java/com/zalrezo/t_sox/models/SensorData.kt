/*
 * Holds one sensor's identity and revision details as an immutable data class; wheelCircumference
 * defaults to 2097 when it is not given.
 */
package com.zalrezo.t_sox.models

data class SensorData(val name: String,
                      val type: String,
                      val mac_address: String,
                      val origName: String,
                      val modelNumber: String,
                      val serialNumber: String,
                      val firmwareRevision: String,
                      val hardwareRevision: String,
                      val wheelCircumference : Int = 2097) {}
