/*
 * Tests of launch routing and the stored privacy agreement: SplashActivity opens
 * PrivacyPolicyActivity until the agreement flag is in the preferences named by Peripheral.prefs,
 * and opens SensorListActivity after that. Agreeing stores the flag and moves on. A further check
 * confirms the manifest exports WXEntryActivity and that it implements IWXAPIEventHandler.
 */
package com.zalrezo.t_sox

import android.content.Intent
import android.widget.Button
import com.zalrezo.t_sox.Peripheral.Companion.prefs
import com.zalrezo.t_sox.activities.PrivacyPolicyActivity
import com.zalrezo.t_sox.activities.SensorListActivity
import com.zalrezo.t_sox.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * nextStartedActivity removes the intent it returns, so consecutive calls walk through the
     * started activities in order.
     */
    private fun nextStarted(activity: android.app.Activity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun splashOpensPrivacyPolicyFirstThenSensorList() {
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(PrivacyPolicyActivity::class.java.name, nextStarted(first).component!!.className)
        assertTrue(first.isFinishing)

        // commit writes at once, so the second splash screen already sees the agreement.
        prefs.edit().putBoolean(BaseActivity.PRIVACY_POLICY_AGREEMENT, true).commit()
        val later = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(SensorListActivity::class.java.name, nextStarted(later).component!!.className)
    }

    @Test
    fun agreeStoresTheAgreementAndOpensSensorList() {
        val activity = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnAgree).performClick()
        assertTrue(prefs.getBoolean(BaseActivity.PRIVACY_POLICY_AGREEMENT, false))
        assertEquals(SensorListActivity::class.java.name, nextStarted(activity).component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun weChatEntryIsAnExportedHandlerActivity() {
        val app = RuntimeEnvironment.getApplication()
        val entry = android.content.ComponentName(app, com.zalrezo.t_sox.wxapi.WXEntryActivity::class.java)
        // getActivityInfo reads the manifest Robolectric loaded; exported is what lets other apps
        // start the activity.
        assertTrue(app.packageManager.getActivityInfo(entry, 0).exported)
        assertTrue(com.zalrezo.t_sox.wxapi.WXEntryActivity() is com.tencent.mm.opensdk.openapi.IWXAPIEventHandler)
    }
}
