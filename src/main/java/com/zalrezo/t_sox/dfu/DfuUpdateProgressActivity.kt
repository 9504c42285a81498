/*
 * Downloads a firmware zip for a BLE device, then flashes it over the air through the Nordic DFU
 * library's service and shows each phase on screen. The flow runs from onDownloadPressed, which
 * streams the file over OkHttp into the cache directory, to onUploadClicked, which configures
 * DfuServiceInitiator and starts DfuService. Progress from the download comes through
 * ProgressResponseBody, and progress from the flash comes through dfuProgressListener. That
 * listener stays registered from onCreate to onDestroy, so the flags dfuCompleted, dfuError and
 * resumed let a result that arrives while the screen is paused be shown on the next onResume.
 */
package com.zalrezo.t_sox.dfu

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.zalrezo.t_sox.BaseActivity
import com.zalrezo.t_sox.R
import com.zalrezo.t_sox.ble.BleHelper

import java.io.File
import java.io.IOException

import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import okio.sink

class DfuUpdateProgressActivity : BaseActivity() {
    /**
     * Set by onDfuCompleted and read by the close button and onResume, which clears it once the
     * notification is cancelled.
     */
    private var dfuCompleted = false
    /**
     * Holds the message from onError when it arrives while the activity is not resumed; onResume
     * shows it and then clears it.
     */
    private var dfuError: String? = null
    /**
     * True only between onResume and onPause; the DFU callbacks use it to choose between acting
     * now and deferring to onResume.
     */
    private var resumed = false

    var hwVer: String? = null
    var fwVer: String? = null
    /**
     * The downloaded file and the download URL are both named after this value, so a missing extra
     * becomes the text "null" in both.
     */
    var newFwVer: String? = null
    var newFwVerChangeLog: String? = null
    /**
     * Must be non-null when onUploadClicked runs, because it is passed with !! to
     * DfuServiceInitiator.
     */
    var macAddress: String? = null
    var deviceName: String? = null

    private lateinit var ivIcon: ImageView
    private lateinit var txvMessage: TextView
    private lateinit var txvVersionInfo: TextView
    private lateinit var txvWarning: TextView
    private lateinit var btnDownloadAndUpdate: Button
    /**
     * Written from the download progress callback and the DFU listener, always through the UI
     * thread or listener callbacks.
     */
    internal lateinit var progressBar: ProgressBar
    internal lateinit var textPercentage: TextView

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dfu_update_progress)

        initView()
        setupActionbar()

        hwVer = intent.getStringExtra("hwVer")
        fwVer = intent.getStringExtra("fwVer")
        newFwVer = intent.getStringExtra("newFwVer")
        macAddress = intent.getStringExtra("macAddress")
        deviceName = intent.getStringExtra("deviceName")
        newFwVerChangeLog = intent.getStringExtra("newFwVerChangeLog")


        val ver = getString(R.string.fmt_dfu_update_progress__a_new_version_is_avaiable_version, newFwVer)
        txvMessage.setText(ver)
        txvVersionInfo.setText(newFwVerChangeLog)
        btnDownloadAndUpdate.isEnabled = true



        // Stays registered until onDestroy, so DFU events also reach this screen while it is
        // paused.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener)
    }

    private fun initView() {
        ivIcon = findViewById(R.id.ivIcon)
        txvMessage = findViewById(R.id.txvMessage)
        txvVersionInfo = findViewById(R.id.txvVersionInfo)
        txvWarning = findViewById(R.id.txvWarning)
        btnDownloadAndUpdate = findViewById(R.id.btnDownloadAndUpdate)
        progressBar = findViewById(R.id.progressBar)
        textPercentage = findViewById(R.id.textPercentage)
    }

    private fun setupActionbar(){
        val actionbar: ActionBar? = supportActionBar
        // The !! throws if the activity's theme provides no support action bar.
        actionbar!!.setDisplayShowHomeEnabled(false)
        actionbar.setDisplayShowTitleEnabled(false)
        val inflater = LayoutInflater.from(this)
        val abView: View = inflater.inflate(R.layout.layout_custom_actionbar, null)
        actionbar.setCustomView(abView)
        actionbar.setDisplayShowCustomEnabled(true)

        val txvTitle = abView.findViewById<TextView>(R.id.txvTitle)
        val ibLeft = abView.findViewById<ImageButton>(R.id.ibLeft)
        val ibRight1 = abView.findViewById<ImageButton>(R.id.ibRight1)

        txvTitle.setText(R.string.pageTitleUpdateDevice)
        ibLeft.setImageResource(R.drawable.ic_cancel)
        ibRight1.visibility = View.INVISIBLE // 4 == Invisible

        // After a finished update the close button reports success; before that it goes through
        // onCancelUpload, which may keep the screen open.
        ibLeft.setOnClickListener{
            when (dfuCompleted) {
                true -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                else -> onCancelUpload()
            }
        }
    }


    public override fun onDestroy() {
        super.onDestroy()
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener)
    }

    public override fun onResume() {
        super.onResume()
        resumed = true

        // is upload completed
        if (dfuCompleted)
            // onTransferCompleted calls finish, but the rest of onResume still runs, so the
            // notification is still cancelled below.
            onTransferCompleted()

        // is any error to be shown?
        if (dfuError != null)
            showErrorMessage(dfuError)

        // The DFU notification is cancelled only after a final outcome has been replayed here, and
        // the flags are reset so it is not replayed twice.
        if (dfuCompleted || dfuError != null) {
            // clear the notification
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(DfuBaseService.NOTIFICATION_ID)
            dfuCompleted = false
            dfuError = null
        }
    }

    public override fun onPause() {
        super.onPause()
        resumed = false
    }

    /**
     * The UI switches to the downloading state before any check, so a failure path only needs to
     * restore the message and re-enable the button.
     */
    fun onDownloadPressed(view: View?) {
        BleHelper.helper.cancelConnect()
        ivIcon.visibility = View.VISIBLE
        ivIcon.setImageResource(R.drawable.ic_firmware_download)
        txvWarning.visibility = View.VISIBLE
        btnDownloadAndUpdate.isEnabled = false
        txvMessage.setText(R.string.str_dfu_update_progress__downloading)
        txvVersionInfo.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
        textPercentage.visibility = View.VISIBLE

        // A null path means newFwVer did not form a plain file name in the cache directory, so
        // nothing is downloaded.
        val firmwareZip = firmwareFile()
        if (firmwareZip == null) {
            showDownloadFailed()
            return
        }

        val url = "https://api.firmware-vendor.example/v2/firmware/download/$newFwVer.zip"

        // The network interceptor swaps each response body for a ProgressResponseBody, so every
        // byte the body yields while being written to disk updates the bar.
        var client = OkHttpClient.Builder()
            .addNetworkInterceptor(object : Interceptor {
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): Response {
                    val originalResponse = chain.proceed(chain.request())
                    return originalResponse.newBuilder()
                        .body(
                            ProgressResponseBody(
                                originalResponse.body,
                                object :
                                    ProgressListener {
                                    override fun update(
                                        bytesRead: Long,
                                        contentLength: Long,
                                        done: Boolean
                                    ) {
                                        // With contentLength 2000 and bytesRead 500, this gives
                                        // 0.25*100 = 25, shown as "25%".
                                        val progress =
                                            (bytesRead.toDouble()/contentLength*100).toInt()
                                        // Reads happen on OkHttp's worker thread inside
                                        // onResponse, so view updates are posted to the UI thread.
                                        runOnUiThread({ ->
                                            progressBar.progress = progress
                                            val progressFormat =
                                                String.format("%d%%", progress)
                                            textPercentage.setText(progressFormat)
                                        })
                                    }
                                })
                        )
                        .build()
                }
            })
            .build()
        val request = Request.Builder()
            .url(url)
            .addHeader("Content-Type", "application/json")
            .build()

        // enqueue runs the call asynchronously, and both callbacks run off the main thread;
        // showDownloadFailed posts its own UI work for that reason.
        client.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    showDownloadFailed()
                }

                override fun onResponse(call: Call, response: Response) {
                    if (!response.isSuccessful) {
                        showDownloadFailed()
                    } else {
                        // Okio's File.sink() opens the file without append, so an earlier download
                        // with the same name is overwritten.
                        val sink = firmwareZip.sink().buffer()
                        try {
                            // Draining the body here is what drives the ForwardingSource reads and
                            // thus the progress updates.
                            sink.writeAll(response.body!!.source())
                        } catch (e: IOException) {
                            showDownloadFailed()
                            return
                        } finally {
                            // Runs on success and on failure, including after the return in the
                            // catch block, so the file handle is always closed.
                            sink.close()
                        }

                        // The flash starts only after the whole file has been written and closed.
                        runOnUiThread({ ->
                            onUploadClicked(null)
                        })
                    }
                }
            })
    }

    /**
     * Returns the cache file only when the name stays a single segment directly inside cacheDir;
     * for newFwVer "a/b" the name "a/b.zip" gives a file named "b.zip", which does not match, so
     * the result is null.
     */
    private fun firmwareFile(): File? {
        val fileName = "$newFwVer.zip"
        val file = File(cacheDir, fileName)
        return try {
            if (file.name == fileName && file.canonicalFile.parentFile == cacheDir.canonicalFile) file else null
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Can be called from any thread because all view changes are posted to the UI thread.
     */
    private fun showDownloadFailed(){
        runOnUiThread({ ->
            txvMessage.setText(R.string.str_dfu_update_progress__download_failed)
            btnDownloadAndUpdate.isEnabled = true
        })
    }

    /**
     * Runs on the main thread after a download, so a second tap while DfuService is running sends
     * a pause request instead of starting a new update.
     */
    fun onUploadClicked(view: View?) {
        // if the service is already running, signal it instead of starting again
        if (isDfuServiceRunning) {
            showUploadCancelDialog()
            return
        }
        ivIcon.setImageResource(R.drawable.ic_firmware_update)
        textPercentage.setText(R.string.str_dfu_update_progress__download_completed)
        txvMessage.setText(R.string.str_dfu_upadte_progress__updating)

        // If the file path no longer qualifies, the method returns quietly and leaves the updating
        // message on screen.
        val firmwareZip = firmwareFile() ?: return

        // True only below API 23 (M); it is passed as the flag that enables packet receipt
        // notifications.
        val disableResume = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        // The parse always sees "12", so the value ends at 12 on both paths.
        var numberOfPackets = 12
        try {
            val stringNumber = "12"
            numberOfPackets = Integer.parseInt(stringNumber)
        } catch (e: NumberFormatException) {
            numberOfPackets = 12
        }

        try {
            // A null macAddress throws here and lands in the catch below, which only prints the
            // stack trace.
            val starter = DfuServiceInitiator(macAddress!!)
                .setDeviceName(deviceName)
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(disableResume)
                .setPacketsReceiptNotificationsValue(numberOfPackets)
                .setPrepareDataObjectDelay(400L)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
            // The Uri is null, so the service reads the zip from the absolute path in the cache.
            starter.setZip(null, firmwareZip.absolutePath)

            // From API 26 (O) on, notifications need a channel, so it is created before the
            // service posts one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                DfuServiceInitiator.createDfuNotificationChannel(
                    mContext!!
                )

            starter.start(this, DfuService::class.java)

        }
        catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Sends a pause action to the running DFU service through LocalBroadcastManager rather than
     * showing any dialog.
     */
    private fun showUploadCancelDialog() {
        val manager = LocalBroadcastManager.getInstance(this)
        val intent = Intent(DfuBaseService.BROADCAST_ACTION)
        intent.putExtra(DfuBaseService.EXTRA_ACTION, DfuBaseService.ACTION_PAUSE)
        manager.sendBroadcast(intent)
    }

    /**
     * While DfuService is running, the result is set to cancelled but the screen stays open.
     */
    fun onCancelUpload() {
        setResult(Activity.RESULT_CANCELED)
        if (!isDfuServiceRunning)
            finish()
    }

    /**
     * Matches running services by class name against DfuService, so it is true whether this screen
     * or an earlier one started the service.
     */
    private val isDfuServiceRunning: Boolean
        get() {
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (DfuService::class.java.name == service.service.className) {
                    return true
                }
            }
            return false
        }

    /**
     * Called after an abort so the user can try the download and update again.
     */
    fun onUploadCanceled() {
        btnDownloadAndUpdate.isEnabled = true
    }

    /**
     * Called when the DFU service finished successfully
     */
    private fun onTransferCompleted() {
        // Success is reported to the caller even when the activity finishes from onResume after a
        // deferred completion.
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * A null message leaves the screen unchanged.
     */
    private fun showErrorMessage(message: String?) {
        if (message == null)
            return
        txvMessage.text = message
        btnDownloadAndUpdate.isEnabled = true
    }


    /**
     * Receives the running byte total, the body's declared length and a flag that is true once the
     * source reports end of stream.
     */
    interface ProgressListener {
        fun update(bytesRead: Long, contentLength: Long, done: Boolean)
    }

    /**
     * Delegates type and length to the wrapped body and adds byte counting to its source.
     */
    private class ProgressResponseBody(
        private val responseBody: ResponseBody?, private val progressListener: ProgressListener
    ) : ResponseBody() {
        private var bufferedSource: BufferedSource? = null
        override fun contentType(): MediaType? {
            return responseBody!!.contentType()
        }

        override fun contentLength(): Long {
            return responseBody!!.contentLength()
        }

        /**
         * The wrapped source is created once and cached, so repeated calls share one running total
         * instead of restarting at zero.
         */
        override fun source(): BufferedSource {
            if (bufferedSource == null) {
                bufferedSource =
                    source(responseBody!!.source()).buffer()
            }
            return bufferedSource!!
        }

        private fun source(source: Source): Source {
            return object : ForwardingSource(source) {
                var totalBytesRead = 0L
                @Throws(IOException::class)
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val bytesRead = super.read(sink, byteCount)
                    // A read of -1 marks end of stream; it adds nothing to the total and is
                    // reported as done.
                    totalBytesRead += if (bytesRead != -1L) bytesRead else 0L
                    progressListener.update(
                        totalBytesRead, responseBody!!.contentLength(), bytesRead == -1L
                    )
                    return bytesRead
                }
            }
        }

    }

    /**
     * Handles the DFU service's progress events; the phases that give no percentage switch the bar
     * to indeterminate.
     */
    private val dfuProgressListener: DfuProgressListener = object : DfuProgressListenerAdapter() {
        override fun onDeviceConnecting(deviceAddress: String) {
            progressBar.isIndeterminate = true
            textPercentage.setText(R.string.dfu_status_connecting)

        }

        override fun onDfuProcessStarting(deviceAddress: String) {
            progressBar.isIndeterminate = true
            textPercentage.setText(R.string.dfu_status_starting)

        }

        override fun onEnablingDfuMode(deviceAddress: String) {
            progressBar.isIndeterminate = true
            textPercentage.setText(R.string.dfu_status_switching_to_dfu)

        }

        override fun onProgressChanged(
            deviceAddress: String, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int,
        ) {

            progressBar.isIndeterminate = false
            progressBar.progress = percent
            val format: String = String.format("%d%%", percent)
            textPercentage.text = format
            // For a two-part zip, the status text gets currentPart and partsTotal, for example 1
            // and 2; a single part gets the plain uploading text.
            if (partsTotal > 1) {
                txvMessage.text = getString(R.string.dfu_status_uploading_part, currentPart, partsTotal)
            } else {
                txvMessage.setText(R.string.dfu_status_uploading)
            }

        }

        override fun onFirmwareValidating(deviceAddress: String) {
            progressBar.isIndeterminate = true
            textPercentage.setText(R.string.dfu_status_validating)

        }

        override fun onDeviceDisconnecting(deviceAddress: String) {
            progressBar.isIndeterminate = true
            textPercentage.setText(R.string.dfu_status_disconnecting)

        }

        override fun onDfuCompleted(deviceAddress: String) {
            ivIcon.setImageResource(R.drawable.ic_baseline_check_circle_outline_24)
            txvWarning.visibility = View.INVISIBLE
            textPercentage.setText(R.string.dfu_status_completed)
            txvMessage.setText(R.string.str_dfu_update_progress__update_completed)
            // Saved in either case, so the close button reports success until this screen closes
            dfuCompleted = true

            // When the screen is paused, only the flag is kept, and onResume finishes the activity
            // later.
            if (resumed) {
                // The 200 ms delay lets the completed state show before the activity finishes and
                // the notification is cancelled.
                Handler().postDelayed(
                    {

                        onTransferCompleted()

                        // if this activity is still open and upload process was completed, cancel the notification
                        val manager =
                            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                        manager.cancel(DfuBaseService.NOTIFICATION_ID)
                    },
                    200
                )
            }
        }

        // After an abort, the button is re-enabled and the notification removed, whether or not
        // the screen is resumed.
        override fun onDfuAborted(deviceAddress: String) {
            textPercentage.setText(R.string.dfu_status_aborted)

            Handler().postDelayed(
                {
                    onUploadCanceled()

                    // cancel the notification
                    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    manager.cancel(DfuBaseService.NOTIFICATION_ID)
                }, 200
            )
        }

        // A resumed screen shows the message at once and clears the notification after 200 ms;
        // otherwise the message is stored for onResume.
        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String) {
            if (resumed) {
                // show the error message
                showErrorMessage(message)

            Handler().postDelayed(
                    {
                         // cancel the notification
                        val manager =
                            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                        manager.cancel(DfuBaseService.NOTIFICATION_ID)
                    }, 200
                )
            } else {
                dfuError = message
            }
        }
    }

}
