/*
 * Reads the user's unit setting from shared preferences, then converts or formats distances,
 * speeds, durations, lengths and weights for display; speedString reads that setting twice,
 * through distanceToUserUnit and speedUnit.
 */
package com.zalrezo.t_sox.utils

import android.annotation.SuppressLint
import android.content.Context
import com.zalrezo.t_sox.App
import com.zalrezo.t_sox.R
import com.zalrezo.t_sox.def.Unit

/**
 * Used for conversion of units
 */
object UnitUtil {
    const val SI_KG = 1.0
    const val SI_LBS = 0.454
    const val SI_CM = 0.01
    const val SI_INCH = 0.0254

    fun getUnit(): Int {
        // Without an app context it falls back to English; with one, a missing preference reads as
        // Metric.
        val appContext = App.appContext ?: return Unit.English
        val sharedPreferences =
            appContext.getSharedPreferences(appContext.getString(R.string.app_name), Context.MODE_PRIVATE)
        return sharedPreferences.getInt("userUnit", Unit.Metric)
    }

    fun distanceToUserUnit(distanceInKm: Double): Double {
        // Any stored value other than Metric is converted, e.g. 10 km gives about 6.21 miles.
        return if (getUnit() != Unit.Metric) distanceInKm * Unit.KmToMile else distanceInKm
    }

    val speedUnit: String
        get() = if (getUnit() != Unit.English) App.appContext!!.getString(R.string.strKmHr) else App.appContext!!.getString(
            R.string.strMileHr
        )


    @SuppressLint("DefaultLocale")
    fun timeString(durationInSecond: Int): String {
        // 3725 seconds gives 1:02:05; under an hour, the result is only m:ss.
        val h = durationInSecond / 3600
        val m = durationInSecond % 3600 / 60
        val s = durationInSecond % 60

        return if (h > 0)
            String.format("%d:%02d:%02d", h, m, s)
        else
            String.format("%d:%02d", m, s)
    }

    fun speedString(speed: Double): String {
        return String.format(
            "%s %s",
            floatString1f(distanceToUserUnit(speed)),
            speedUnit
        )
    }

    fun intString(value: Int): String {
        return String.format("%d", value)
    }

    fun floatString1f(value: Double): String {
        return String.format("%.1f", value)
    }

    fun floatString2f(value: Double): String {
        var result = String.format("%.2f", value)
        // Drops only one trailing zero: 2.50 becomes 2.5, while 2.00 becomes 2.0.
        if (result.substring(result.length - 1) == "0") result =
            result.substring(0, result.length - 1)
        return result
    }
    fun cm2inch(cm: Double): Double{
        // Goes through metres: 2.54 cm gives 0.0254 m, which is 1.0 inch.
        return SI_CM * cm / SI_INCH
    }
    fun inch2cm(inch: Double): Double {
        return SI_INCH * inch / SI_CM
    }

    fun kg2lbs(kg: Double): Double{
        // Weight factors are relative to kg, so 1 kg gives about 2.2026 lbs.
        return SI_KG * kg / SI_LBS
    }
    fun lbs2kg(lbs: Double): Double{
        return SI_LBS * lbs / SI_KG
    }

}
