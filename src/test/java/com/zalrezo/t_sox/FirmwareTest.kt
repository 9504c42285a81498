package com.zalrezo.t_sox

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sun.net.httpserver.HttpsServer
import com.zalrezo.t_sox.Peripheral.Companion.until
import com.zalrezo.t_sox.activities.SensorDetailsActivity
import com.zalrezo.t_sox.dfu.DfuNotificationActivity
import com.zalrezo.t_sox.dfu.DfuUpdateProgressActivity
import java.io.File
import java.nio.file.Paths
import kotlinx.android.synthetic.main.activity_sensor_details.*
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirmwareTest {
    private val mac = "C0:00:00:00:00:01"
    private val folder = Paths.get("src/test/resources/firmware")
    private lateinit var server: HttpsServer

    @Before
    fun setUp() {
        Peripheral.reset()
        // A new server for every test means a context swapped out in one test does not carry over
        // into the next.
        server = FirmwareServer.start(folder, 443)
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Builds the update screen directly with the extras that the details screen passes on, leaving
     * out hwVer and fwVer.
     */
    private fun update(version: String) = Robolectric.buildActivity(DfuUpdateProgressActivity::class.java, Intent()
        .putExtra("newFwVer", version).putExtra("newFwVerChangeLog", "Steadier power readings.\n")
        .putExtra("macAddress", mac).putExtra("deviceName", "Trainer")).setup().get()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Every broadcast carries the test device's address, and only Int extras can be added. Pumping
     * afterwards lets the receiver run before the caller asserts; millis = 0 still gives one
     * looper pass, because pump loops with do-while.
     */
    private fun broadcast(action: String, vararg extras: Pair<String, Int>, millis: Long = 300) {
        val intent = Intent(action).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, mac)
        extras.forEach { intent.putExtra(it.first, it.second) }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent)
        Peripheral.pump(millis)
    }

    @Test
    fun newerFirmwareShowsTheIndicatorWhichOpensTheUpdate() {
        val trainer = Peripheral(mac)
        trainer.connect()
        val activity = Robolectric.buildActivity(SensorDetailsActivity::class.java).setup().get()
        trainer.accept()
        // until polls for up to 10 s and fails the test if the condition is never met.
        until { activity.ivFirmwareNewVersion.visibility == View.VISIBLE }
        activity.layoutFirmwareVersion.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(DfuUpdateProgressActivity::class.java.name, opened.component!!.className)
        assertEquals(listOf("1.0", "1.2.3.45", "101.2.3.46", "Steadier power readings.\n", mac, "Trainer"),
            listOf("hwVer", "fwVer", "newFwVer", "newFwVerChangeLog", "macAddress", "deviceName").map { opened.getStringExtra(it) })
    }

    @Test
    fun updateDownloadsStartsDfuAndFollowsItsBroadcasts() {
        val activity = update("101.2.3.46")
        assertEquals("A new version is available: 101.2.3.46", text(activity, R.id.txvMessage))
        assertEquals("Steadier power readings.\n", text(activity, R.id.txvVersionInfo))
        activity.findViewById<Button>(R.id.btnDownloadAndUpdate).performClick()
        // The DFU service starts only once the download has finished, so the test polls for it
        // instead of checking once.
        until { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null }
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(mac, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        val zip = File(service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)!!)
        // The image is saved in cacheDir under the version name, and its bytes must equal the file
        // the server serves.
        assertEquals(File(activity.cacheDir, "101.2.3.46.zip"), zip)
        assertEquals(folder.resolve("101.2.3.46.zip").toFile().readText(), zip.readText())

        broadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.EXTRA_DATA to 42,
            DfuBaseService.EXTRA_PART_CURRENT to 1, DfuBaseService.EXTRA_PARTS_TOTAL to 1)
        assertEquals(42, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals("42%", text(activity, R.id.textPercentage))
        // A disconnect error puts the error text in the message and re-enables the button, so the
        // update can be tried again.
        broadcast(DfuBaseService.BROADCAST_ERROR, DfuBaseService.EXTRA_DATA to DfuBaseService.ERROR_DEVICE_DISCONNECTED,
            DfuBaseService.EXTRA_ERROR_TYPE to DfuBaseService.ERROR_TYPE_OTHER)
        assertEquals("DFU DEVICE DISCONNECTED", text(activity, R.id.txvMessage))
        assertTrue(activity.findViewById<Button>(R.id.btnDownloadAndUpdate).isEnabled)
        broadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.EXTRA_DATA to DfuBaseService.PROGRESS_COMPLETED)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)

        // closed as soon as the update completes
        val closed = update("101.2.3.46")
        // Completion arrives before the left action-bar button is tapped, and that tap then closes
        // the screen with RESULT_OK as well.
        broadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.EXTRA_DATA to DfuBaseService.PROGRESS_COMPLETED, millis = 0)
        closed.supportActionBar!!.customView.findViewById<ImageButton>(R.id.ibLeft).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(closed).resultCode)
        assertTrue(closed.isFinishing)
    }

    @Test
    fun aVersionTheServerLacksFailsTheDownload() {
        val activity = update("101.2.3.99")
        activity.findViewById<Button>(R.id.btnDownloadAndUpdate).performClick()
        // The button is re-enabled when the download fails, which is why the test waits on it.
        until { activity.findViewById<Button>(R.id.btnDownloadAndUpdate).isEnabled }
        assertEquals("Download failed", text(activity, R.id.txvMessage))
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())

        // the connection drops halfway through the image
        server.removeContext("/v2/firmware/")
        // The handler announces 1000 bytes but writes only 10 before closing, so the app receives
        // a truncated image; it must report a failure and start no service.
        server.createContext("/v2/firmware/") { it.sendResponseHeaders(200, 1000); it.responseBody.write(ByteArray(10)); it.close() }
        val dropped = update("101.2.3.46")
        dropped.findViewById<Button>(R.id.btnDownloadAndUpdate).performClick()
        until { dropped.findViewById<Button>(R.id.btnDownloadAndUpdate).isEnabled }
        assertEquals("Download failed", text(dropped, R.id.txvMessage))
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
    }

    @Test
    fun dfuNotificationActivityClosesAtOnce() {
        // Setup alone is enough to finish this activity.
        assertTrue(Robolectric.buildActivity(DfuNotificationActivity::class.java).setup().get().isFinishing)
    }
}
