/*
 * Shows the about screen after applying the night mode stored under the "background" preference.
 * It also offers a link to the developer's other apps, which opens in the store app when one is
 * installed and on the store website otherwise, and logs which route was taken.
 */
package com.fenvotro.cheats

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // set Background
        val defaultPref = PreferenceManager.getDefaultSharedPreferences(this)
        // An unset preference reads as light. A value matching neither dark nor light, such as
        // system default or battery saver, follows the system. The mode is set before
        // setContentView so the layout inflates with it.
        val background = defaultPref.getString("background", getString(R.string.light)) // Light

        if (background == getString(R.string.dark)) //Dark
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        else if (background == getString(R.string.light)) //Light
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        else //System default & Battery Saver
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        setContentView(R.layout.activity_about)
    }

    // on "Other apps from Developer" click
    fun onOtherAppsClick(view: View) {
        var isPlayStore = false
        val apps = Bundle()
        // The market: scheme only resolves when a store app is installed. Otherwise startActivity
        // throws ActivityNotFoundException, and the catch opens the same page over https.
        try {
            val intent = Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    "market://dev?id=0000000000000000000"
                )
            )
            startActivity(intent)
            isPlayStore = true
        } catch (e: ActivityNotFoundException) {
            val url = Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/dev?id=0000000000000000000"
                )
            )
            startActivity(url)
            isPlayStore = false
        }
        // isPlayStore is true only when the market: intent started, so the logged event separates
        // store app launches from browser fallbacks.
        apps.putString("go_to_play_store", "go_to_play_store")
        apps.putBoolean("isPlayStore", isPlayStore)
        MainActivity().firebaseLogEvent("go_to_play_store", apps)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            super.onBackPressed()
        }
        return true
    }
}
