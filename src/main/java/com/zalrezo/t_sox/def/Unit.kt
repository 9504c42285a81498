package com.zalrezo.t_sox.def

object Unit {
    /**
     * Metric/English and Large/Small are separate choices whose values overlap, so never compare
     * across the two pairs.
     */
    const val Metric = 0
    const val English = 1
    const val Large = 0
    const val Small = 1

    /// Multiplication Factor to Convert m to ft
    const val MeterToFeet = 3.28084

    /// Multiplication Factor to Convert ft to m
    const val FeetToMeter = 0.3048

    /// Multiplication Factor to Convert km to mile
    const val KmToMile = 0.621371192

    /// Multiplication Factor to Convert Mile to Km
    const val MileToKm = 1.609344

    /// Multiplication Factor to Convert Mile to feet
    const val MileToFeet = 5280.0
}
