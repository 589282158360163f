/*
 * Shows one cheat entry read from the app's SQLite database and surrounds it with ads and
 * analytics. onCreate picks parallel arrays of category labels and table names from the language
 * preferences and applies the stored night mode. It then uses the intent's category index and row
 * id to query one table and fill the name and description views. The same index selects both the
 * table and the platform label, so the two arrays must stay aligned. An interstitial ad is always
 * loaded and shown after back navigation, while the banner is either shown directly or gated by a
 * remote config flag.
 */
package com.fenvotro.cheats

import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteException
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

class CheatsActivity : AppCompatActivity() {

    /**
     * Display labels for the categories; index i names the platform whose table is
     * tableCategory[i].
     */
    private lateinit var listCategory: Array<String>
    /**
     * Table names queried by category index, assigned in onCreate before the query runs.
     */
    private lateinit var tableCategory: Array<String>
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Kept as fields because the share action reads their text again after onCreate.
     */
    private lateinit var name: TextView
    private lateinit var description: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val languagesDisplayed: String? =
            defaultSharedPreferences.getString("languages_to_display", getString(R.string.language_all))
        val languagesFirst: String? =
            defaultSharedPreferences.getString("languages_first", getString(R.string.language_mixed))

        // With all languages shown, languagesFirst sets the ordering; for example, all plus
        // english selects the EngRus arrays. A single language selects its own arrays, and an
        // unrecognized displayed value falls back to the mixed arrays.
        if (languagesDisplayed == getString(R.string.language_all)) {
            if (languagesFirst == getString(R.string.language_mixed)) {
                listCategory = CheatsDatabaseHelper.listCategory
                tableCategory = CheatsDatabaseHelper.tableCategory
            } else if (languagesFirst == getString(R.string.language_english)) {
                listCategory = CheatsDatabaseHelper.listCategoryEngRus
                tableCategory = CheatsDatabaseHelper.tableCategoryEngRus
            } else if (languagesFirst == getString(R.string.language_russian)) {
                listCategory = CheatsDatabaseHelper.listCategoryRusEng
                tableCategory = CheatsDatabaseHelper.tableCategoryRusEng
            }

        } else if (languagesDisplayed == getString(R.string.language_english)) {
            listCategory = CheatsDatabaseHelper.listCategoryEng
            tableCategory = CheatsDatabaseHelper.tableCategoryEng
        } else if (languagesDisplayed == getString(R.string.language_russian)) {
            listCategory = CheatsDatabaseHelper.listCategoryRus
            tableCategory = CheatsDatabaseHelper.tableCategoryRus
        } else if(languagesDisplayed != getString(R.string.language_all) &&
            languagesDisplayed != getString(R.string.language_english) &&
            languagesDisplayed != getString(R.string.language_russian)) {
            listCategory = CheatsDatabaseHelper.listCategory
            tableCategory = CheatsDatabaseHelper.tableCategory
        }

        // Night mode is applied before setContentView so the inflated views use it.
        setBackground(defaultSharedPreferences)

        setContentView(R.layout.activity_cheats)

        val extras = intent.extras
        // Both extras must be present as Int: the cheat row _id and the category index into
        // tableCategory and listCategory. A missing bundle or a value of another type throws here.
        val cheatNo = extras!![EXTRA_CHEATS_NO] as Int

        val whichCategory = extras["CATEGORY"] as Int

        try {
            val dbHelper = CheatsDatabaseHelper(this)
            val db = dbHelper.readableDatabase
            // Selects Name and Description of the row whose _id equals cheatNo. Only the first row
            // of the result is read.
            val cursor = db.query(
                tableCategory[whichCategory],
                arrayOf("Name", "Description"),
                "_id = ?",
                arrayOf(cheatNo.toString()),
                null,
                null,
                "Name ASC"
            )
            name = findViewById(R.id.name)
            description = findViewById(R.id.description)
            if (cursor.moveToFirst()) {
                val nameText = cursor.getString(0)
                // The description is HTML: a bold italic line with the platform word and the
                // category label, three line breaks, then the stored description. Any markup in
                // the stored description is also rendered by Html.fromHtml.
                val descText =
                    "<b><i>" + getString(R.string.platform) + " " + listCategory[whichCategory] + "</i></b> <br/><br/><br/>" + cursor.getString(
                        1
                    )

                // The activity title shows the raw name, without the bold markup.
                title = nameText

                name.text = Html.fromHtml("<b>$nameText</b>")

                description.text = Html.fromHtml(descText)
            }

            // Logged even when no row matched; in that case game_title is whatever text the name
            // view already holds from the layout.
            val game = Bundle()
            game.putString("platform", listCategory[whichCategory])
            game.putString("game_title", name.text.toString())
            MainActivity().firebaseLogEvent("game_chosen", game)

            cursor.close()
            db.close()
        } catch (e: SQLiteException) {
            // On SQLite failure the error text is logged, and onCreate continues to the ad setup
            // below.
            Toast.makeText(this, "Database unavailable", Toast.LENGTH_LONG).show()

            val exception = Bundle()
            exception.putString("exception_text", "$e")
            MainActivity().firebaseLogEvent("database_unavailable", exception)
        }

        displayAdsInterstitial()

        // The forGooglePlay builds leave the banner decision to remote config, and other builds
        // show it unconditionally.
        if (MainActivity().forGooglePlay) {
            loadFirebase()
        } else {
            displayAdsBanner()
        }
    }

    private fun setBackground(defaultSharedPreferences: SharedPreferences) {
        var background: String?
        background = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q onward, an unset preference defaults to system default. Earlier versions get
            // the literal sentinel "getString", which is handled next.
            defaultSharedPreferences.getString("background", getString(R.string.system_default))
        } else {
            defaultSharedPreferences.getString("background", "getString")
        }
        if (background == "getString") { // No stored choice on older versions: default to light
            val editor: SharedPreferences.Editor = defaultSharedPreferences.edit()
            editor.putString("background", getString(R.string.light))
            editor.apply()
            // Re-read after apply so that background holds the stored light value for the branches
            // below.
            background = defaultSharedPreferences.getString("background", getString(R.string.light))
        }
        if (background == getString(R.string.light)) {  // light
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else if (background == getString(R.string.dark)) {  // dark
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else { // battery saver & system default
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    private fun loadFirebase() {
        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // 86400 seconds is one day; within that interval fetchAndActivate serves cached values
            // instead of fetching again.
            minimumFetchIntervalInSeconds = 86400L
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // The listener is scoped to this activity. An unsuccessful task runs nothing, so no banner
        // is shown and no event is logged.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                remoteConfig.activate()
                // String.toBoolean yields true only for "true", ignoring case; any other value,
                // including an empty one, leaves the banner hidden.
                val displayBannerAds = remoteConfig.getString("admob_banner_ads_enabled").toBoolean()

                if (displayBannerAds) {
                    displayAdsBanner()
                }

                //Log
                val displayAds = Bundle()
                displayAds.putBoolean("display_ads", displayBannerAds)
                MainActivity().firebaseLogEvent("display_ads", displayAds)
            }
        }
    }

    private fun displayAdsBanner() {
        // AdMob
        MobileAds.initialize(
            this
        ) { }
        val mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    private fun displayAdsInterstitial() {
        // Starts loading an interstitial immediately. The listener reloads a fresh ad after each
        // close, so a later showInterstitial can find one ready.
        MobileAds.initialize(this, getString(R.string.admob_app_id))
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.interstitial_ad_unit_id)
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every branch returns true, so items not matched here are still reported as handled.
        return when (item.itemId) {
            R.id.action_settings -> {
                val settingsIntent = Intent(this, SettingsActivity::class.java)
                startActivity(settingsIntent)
                true
            }
            android.R.id.home -> {
                super.onBackPressed()
                true
            }
            R.id.action_share -> {
                // Shares the views' plain text: the name, a blank line, then the description.
                // Calling toString drops the HTML styling.
                shareText(name.text.toString() + "\n\n" + description.text.toString())
                true
            }
            else -> true
        }
    }

    // Share on action
    private fun shareText(text: String) {
        val share = Bundle()
        share.putString("game_title", name.text.toString())
        share.putString("share", "share")
        MainActivity().firebaseLogEvent("share", share)

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(shareIntent, "Share"))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean { // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    private fun showInterstitial() { // Show the ad if it's ready
        // Shows the ad only if it has finished loading; otherwise nothing is shown and nothing
        // waits for it.
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        }
    }

    override fun onBackPressed() {
        // The back navigation runs first, and the interstitial is then shown over it if one is
        // loaded.
        super.onBackPressed()
        showInterstitial()
    }

    companion object {
        /**
         * Intent key for the row _id that onCreate reads.
         */
        val EXTRA_CHEATS_NO = "cheatsNo" // Extra for the cheat cheats number
        val EXTRA_CHEATS_CATEGORY = "cheatsCategory" // Extra for the cheat cheats category
    }
}
