/*
 * Wraps a list of SensorData entries in one immutable value.
 */
package com.zalrezo.t_sox.models

data class SensorDataModel(val sensorDataList: List<SensorData>) {}
