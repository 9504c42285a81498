/*
 * The synthetic view accessors of activity_sensor_details.xml that the kotlin-android-extensions
 * compiler plugin would generate; that plugin does not run under the Maven build.
 */
package kotlinx.android.synthetic.main.activity_sensor_details

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrezo.t_sox.R

/**
 * Each accessor calls findViewById on every read and caches nothing, so it always gives the view
 * in the activity's current content. Because the declared type is non-null, a read fails if the
 * layout has no view with that id.
 */
val Activity.txvConnectionStatus: TextView get() = findViewById(R.id.txvConnectionStatus)
val Activity.txvName: TextView get() = findViewById(R.id.txvName)
val Activity.txvMachine: TextView get() = findViewById(R.id.txvMachine)
val Activity.txvTargetPower: TextView get() = findViewById(R.id.txvTargetPower)
val Activity.txvFirmwareVersion: TextView get() = findViewById(R.id.txvFirmwareVersion)
val Activity.txvHardwareVersion: TextView get() = findViewById(R.id.txvHardwareVersion)
val Activity.txvSerialNumber: TextView get() = findViewById(R.id.txvSerialNumber)
val Activity.txvModelNumber: TextView get() = findViewById(R.id.txvModelNumber)
val Activity.txvWheelRPM: TextView get() = findViewById(R.id.txvWheelRPM)
val Activity.txvSpeed: TextView get() = findViewById(R.id.txvSpeed)
val Activity.txvRPM: TextView get() = findViewById(R.id.txvRPM)
val Activity.txvPower: TextView get() = findViewById(R.id.txvPower)
/**
 * The two EditText accessors are the ones the tests fill with setText and commit through
 * onEditorAction, while the Button, TextView and layout accessors are clicked or read.
 */
val Activity.etNickname: EditText get() = findViewById(R.id.etNickname)
val Activity.etWheelCircumference: EditText get() = findViewById(R.id.etWheelCircumference)
val Activity.btnConnectionTest: Button get() = findViewById(R.id.btnConnectionTest)
val Activity.btnSaveOrForget: Button get() = findViewById(R.id.btnSaveOrForget)
val Activity.btnSpinDownTest: Button get() = findViewById(R.id.btnSpinDownTest)
/**
 * FirmwareTest waits for this image to turn visible and then clicks the layout below it to open
 * the update screen.
 */
val Activity.ivFirmwareNewVersion: ImageView get() = findViewById(R.id.ivFirmwareNewVersion)
val Activity.layoutFirmwareVersion: LinearLayout get() = findViewById(R.id.layoutFirmwareVersion)
