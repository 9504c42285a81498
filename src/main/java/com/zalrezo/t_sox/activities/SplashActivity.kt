/*
 * Routes app start: it reads a flag from the app's private preferences and opens the privacy
 * policy screen when the flag is absent or false, and the sensor list otherwise. It then finishes
 * itself, so pressing back does not return to the splash.
 */
package com.zalrezo.t_sox.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalrezo.t_sox.BaseActivity
import com.zalrezo.t_sox.R

class SplashActivity : BaseActivity() {

    override fun onCreate( savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val pref = getSharedPreferences(
            getString(R.string.app_name),
            Context.MODE_PRIVATE
        )
        if(!pref.getBoolean(PRIVACY_POLICY_AGREEMENT, false)) {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        } else {
            //sensor list
            startActivity(Intent(this, SensorListActivity::class.java))
        }
        finish()
    }
}
