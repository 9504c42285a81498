/*
 * Shows and edits the user's unit system, stored as an int under "userUnit" in the app's
 * SharedPreferences. The switch is checked for English units and unchecked for metric. Each toggle
 * writes the new value and then updates the status label through showUserUnit.
 */
package com.zalrezo.t_sox.activities

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import com.zalrezo.t_sox.BaseActivity
import com.zalrezo.t_sox.R
import com.zalrezo.t_sox.def.Unit

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Preferences file is named by the app_name string. A missing "userUnit" reads as 0
        // (metric). The switch is set from this value before its listener is attached.
        val storedUnit = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).getInt("userUnit", Unit.Metric)
        showUserUnit(storedUnit)
        // Any stored value other than English leaves the switch unchecked, so the first toggle
        // stores English.
        findViewById<Switch>(R.id.swUnitSwitch).isChecked = storedUnit == Unit.English
        findViewById<Switch>(R.id.swUnitSwitch).setOnCheckedChangeListener { compoundButton: CompoundButton?, isChecked: Boolean ->
            val unit = if (isChecked) Unit.English else Unit.Metric
            // commit writes synchronously before the label is updated; the new value is therefore
            // on disk when showUserUnit runs.
            getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().putInt("userUnit", unit)
                .commit()
            showUserUnit(unit)
        }
    }

    /**
     * Same custom action bar as the other screens, titled from str_page_title__settings; the left
     * arrow closes the screen.
     */
    override fun setupInitActionbar() {
        supportActionBar!!.setDisplayShowHomeEnabled(false)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        val abView = LayoutInflater.from(mContext).inflate(R.layout.layout_custom_actionbar, null)
        supportActionBar!!.customView = abView
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        val txvTitle: TextView = abView.findViewById<TextView>(R.id.txvTitle)
        val ibLeft: ImageButton = abView.findViewById<ImageButton>(R.id.ibLeft)
        val ibRight1: ImageButton = abView.findViewById<ImageButton>(R.id.ibRight1)
        val ibRight2: ImageButton = abView.findViewById<ImageButton>(R.id.ibRight2)
        txvTitle.text = getString(R.string.str_page_title__settings)
        ibLeft.visibility = View.VISIBLE
        ibRight1.visibility = View.INVISIBLE
        ibRight2.visibility = View.INVISIBLE
        ibLeft.setImageResource(R.drawable.ic_navbar_left_arrow)
        ibLeft.setOnClickListener {
            finish()
        }
    }

    /**
     * Values other than Metric and English match no branch, so the label keeps its previous text.
     */
    fun showUserUnit(unit: Int) {
        when (unit) {
            Unit.Metric -> {
                findViewById<TextView>(R.id.txvUnitStatus).setText(R.string.str_settings__metric)
            }
            Unit.English -> {
                findViewById<TextView>(R.id.txvUnitStatus).setText(R.string.str_settings__imperial)
            }
        }
    }
}
