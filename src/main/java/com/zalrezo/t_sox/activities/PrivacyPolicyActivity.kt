/*
 * Shows the privacy policy. When the user taps Agree, it records PRIVACY_POLICY_AGREEMENT as true
 * in the app's preferences, opens the sensor list and finishes itself, so Back does not return
 * here.
 */
package com.zalrezo.t_sox.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.ActionBar

import com.zalrezo.t_sox.BaseActivity
import com.zalrezo.t_sox.R

class PrivacyPolicyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy)

        setupInitActionbar()

        // The flag is committed synchronously before the next screen starts, so it is already
        // stored when the sensor list opens.
        findViewById<Button>(R.id.btnAgree).setOnClickListener { view ->
            getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
                .edit()
                .putBoolean(PRIVACY_POLICY_AGREEMENT, true)
                .commit()

            var intent: Intent = Intent(mContext, SensorListActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Inflates the shared custom action bar with an empty title and all three image buttons
     * hidden, so the page offers no way forward except Agree.
     */
    override fun setupInitActionbar() {
        val actionBar: ActionBar? = getSupportActionBar()
        actionBar!!.setDisplayShowHomeEnabled(false)
        actionBar.setDisplayShowTitleEnabled(false)

        val abView: View = LayoutInflater.from(mContext)
            .inflate(R.layout.layout_custom_actionbar, null)
        actionBar.setCustomView(abView)

        actionBar.setDisplayShowCustomEnabled(true)

        abView.findViewById<TextView>(R.id.txvTitle).text = ""

        abView.findViewById<ImageButton>(R.id.ibLeft).visibility = View.INVISIBLE

        abView.findViewById<ImageButton>(R.id.ibRight1).visibility = View.INVISIBLE

        abView.findViewById<ImageButton>(R.id.ibRight2).visibility = View.INVISIBLE
    }

}
