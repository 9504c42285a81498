/*
 * Shared base for the app's activities: it keeps the screen on, gives subclasses a hook for the
 * action bar, and keeps the known sensors as one Klaxon JSON string under SENSOR_DATA in private
 * preferences named after the app. Saving and removing both reload that string, edit a copy of the
 * list matched by mac_address, and commit the whole list back synchronously. Dialogs are posted to
 * the UI thread, so they can be requested from any thread.
 */
package com.zalrezo.t_sox

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.beust.klaxon.Klaxon
import com.zalrezo.t_sox.models.SensorData
import com.zalrezo.t_sox.models.SensorDataModel

open class BaseActivity : AppCompatActivity() {

    companion object {

        const val SENSOR_DATA: String = "SENSOR_DATA"
        const val SENSOR_INDEX: String = "SENSOR_INDEX"
        const val PRIVACY_POLICY_AGREEMENT: String = "PRIVACY_POLICY_AGREEMENT"

    }

    /**
     * Points at this activity once onCreate has run; subclasses use it as the Context for intents
     * and inflaters.
     */
    protected var mContext: BaseActivity? = null
    protected var mHandler: Handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this

        keepScreenOn();
        // Subclass overrides of setupInitActionbar run here, before the subclass has set its
        // content view.
        setupInitActionbar()
    }

    fun keepScreenOn() {
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Returns null when nothing has been stored yet; a stored list with zero entries still yields
     * a model.
     */
    fun loadSensorData(): SensorDataModel? {
        val prefs: SharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
        val sensorDataJson: String? = prefs.getString(SENSOR_DATA, null)
        return if (sensorDataJson != null) {
            Klaxon().parse<SensorDataModel>(sensorDataJson)
        } else {
            null
        }
    }

    fun removeSensorData(macAddress: String) {
        val model: SensorDataModel? = loadSensorData()
        if (model != null) {
            val newSensorList: MutableList<SensorData> = model.sensorDataList.toMutableList()
            // The labelled run stops the loop right after the first removal, so the list is not
            // iterated further once it has been modified, and only the first entry with a matching
            // address is dropped.
            run breaker@ {
                newSensorList.forEach{ it ->
                    if (it.mac_address.equals(macAddress)) {
                        newSensorList.remove(it)
                        return@breaker
                    }
                }
            }
            // The list is written back even when no entry matched; when no model is stored at all,
            // nothing is written.
            val sensorListJson: String = Klaxon().toJsonString(
                SensorDataModel(
                    newSensorList
                )
            )
            getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
                    .edit()
                    .putString(SENSOR_DATA, sensorListJson)
                    .commit()
        }
    }

    fun saveSensorData(sensorData: SensorData) {
        val model: SensorDataModel? = loadSensorData()
        val newSensorList: MutableList<SensorData>
        if (model != null) {
            newSensorList = model.sensorDataList.toMutableList()
            // An existing entry with the same mac_address is replaced by removing it and appending
            // the new one, so an updated sensor moves to the end. For example, saving a new B into
            // [A, B, C] gives [A, C, B].
            run breaker@ {
                newSensorList.forEach{ it ->
                    if (it.mac_address.equals(sensorData.mac_address)) {
                        newSensorList.remove(it)
                        return@breaker
                    }
                }
            }
            newSensorList.add(sensorData)
        } else {
            newSensorList = arrayListOf(sensorData)
        }
        val sensorListJson: String = Klaxon().toJsonString(
            SensorDataModel(
                newSensorList
            )
        )
        getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
            .edit()
            .putString(SENSOR_DATA, sensorListJson)
            .commit()
    }

    fun showSimpleDialog(title: String, message: String?) {
        if (message != null)
            showSimpleDialog(title, message, null)
    }

    /**
     * Does nothing when either text is null. Without a callback the dialog is cancellable and has
     * no button; with one it can only be closed by OK, which calls onClick.
     */
    fun showSimpleDialog(
        title: String?, message: String?,
        callback: SimpleDialogCallback?) {
        if (title == null || message == null)
            return

        runOnUiThread {
            val builder = AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
            if (callback == null) {
                builder.setCancelable(true)
            } else {
                builder.setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { dialogInterface, i ->
                        callback.onClick()
                    }
            }
            val dialog = builder.create()
            dialog.show()
        }
    }

    open fun setupInitActionbar() {
    }

}
