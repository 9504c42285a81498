/*
 * Finds the activity that answers the MAIN/LAUNCHER intent in the app's package and builds it. It
 * then builds the activity that one started and renders that screen's decor view into a PNG. Width
 * and height come from the display metrics, and the NATIVE graphics mode makes the canvas hold
 * real pixels.
 */
package com.zalrezo.t_sox

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric as Android does: the manifest's MAIN/LAUNCHER activity, then
 * the activity it opens, whose screen is written to target/start.png.
 * Run: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws when no activity in the package matches the launcher intent.
        val launcher = app.packageManager.queryIntentActivities(main, 0).first().activityInfo
        val launched = Robolectric.buildActivity(
            Class.forName(launcher.name).asSubclass(Activity::class.java), main).setup().get()
        val next = shadowOf(launched).nextStartedActivity ?: main
        val screen = Robolectric.buildActivity(
            Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        val root = screen.window.decorView
        val metrics = app.resources.displayMetrics
        // EXACTLY specs force the decor view to the full display size; measure and layout must
        // both run before draw, or the view has no size to paint.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${launcher.name}, which opened ${next.component!!.className}: target/start.png")
    }
}
