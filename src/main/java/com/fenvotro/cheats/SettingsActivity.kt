/*
 * Hosts the settings screen: a PreferenceFragmentCompat built from R.xml.settings inside the
 * activity_settings layout, with an Up button in the action bar. The night mode is applied from
 * the background preference before super.onCreate and reapplied by a listener whenever that key
 * changes, so a new choice takes effect while this screen is open.
 */
package com.fenvotro.cheats

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

class SettingsActivity : AppCompatActivity() {

    /**
     * Held in a field because SharedPreferences keeps its change listeners only weakly.
     */
    private lateinit var backgroundListener: SharedPreferences.OnSharedPreferenceChangeListener

    override fun onCreate(savedInstanceState: Bundle?) {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // Called before super.onCreate so AppCompat creates the activity in the stored mode.
        setBackground(sharedPref)

        super.onCreate(savedInstanceState)

        backgroundListener = SharedPreferences.OnSharedPreferenceChangeListener {
                prefs, key ->

            if (key == "background") {
                setBackground(prefs)
            }
        }
        sharedPref.registerOnSharedPreferenceChangeListener(backgroundListener)

        setContentView(R.layout.activity_settings)
        supportFragmentManager.beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()

        val actionBar = supportActionBar
        // Show the Up button in the action bar.
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Up acts as Back; every item returns true, so none reaches the superclass handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            super.onBackPressed()
        }
        return true
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings, rootKey)
        }
    }

    private fun setBackground(prefs: SharedPreferences) {
        // A missing key defaults to system_default, which ends in the else branch and follows the
        // system; nothing is written, unlike in MainActivity below API 29.
        val background = prefs.getString("background", getString(R.string.system_default))

        if (background == getString(R.string.light)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else if (background == getString(R.string.dark)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }
}
