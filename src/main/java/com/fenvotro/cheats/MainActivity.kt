/*
 * Shows the start screen: a list of platform categories from CheatsDatabaseHelper, whose order and
 * language follow two preferences, and opens CheatsCategoryActivity for the tapped row. onCreate
 * first applies the stored night mode before inflating the layout. It then fills listCategory
 * through setLanguages, builds the adapter from that array, and prepares the database copy and its
 * stored version. When forGooglePlay is set, it may also ask Remote Config for a newer app
 * version. A preference listener kept in a field reruns the theme or list setup when those keys
 * change, and analytics events all pass through firebaseLogEvent.
 */
package com.fenvotro.cheats

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

import java.io.IOException

class MainActivity : AppCompatActivity() {

    /**
     * Gates every Firebase call in this class: initialization and the update check in onCreate,
     * and all analytics logging in firebaseLogEvent.
     */
    val forGooglePlay = true

    private var db: SQLiteDatabase? = null

    /**
     * Created lazily on the first logged event and reused afterwards.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Category labels shown in the list; assigned by setLanguages, which must run before
     * setListView or the listener reads this array.
     */
    private lateinit var listCategory: Array<String>

    /**
     * Kept in a field so the same instance can be registered in onCreate and again in onResume.
     */
    private lateinit var sharedPrefListener: SharedPreferences.OnSharedPreferenceChangeListener

    private fun getCurrentVersionCode(): Int {
        // Stays -1 when the package lookup fails, so in checkUpdate any remote version of 0 or
        // more would then count as newer.
        var versionCode = -1
        try {
            versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionCode
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // Used only for the first list; the listener below rereads both keys itself instead of
        // using these values.
        val languagesToDisplayDefault = sharedPref.getString("languages_to_display", getString(R.string.language_all))!!
        val languagesFirstDefault = sharedPref.getString("languages_first", getString(R.string.language_mixed))

        // Either language key triggers both setLanguages and setListView, because the adapter
        // holds the array chosen when it was created and must be rebuilt to show a new one.
        sharedPrefListener = SharedPreferences.OnSharedPreferenceChangeListener {
                prefs, key ->

            if (key == "background") {
                setBackground(prefs)
            }
            if (key == "languages_to_display" || key == "languages_first") {
                val languagesToDisplay = prefs.getString("languages_to_display", getString(R.string.language_all))!!
                val languagesFirst = prefs.getString("languages_first", getString(R.string.language_mixed))
                setLanguages(languagesToDisplay, languagesFirst)
                setListView()
            }
        }

        sharedPref.registerOnSharedPreferenceChangeListener(sharedPrefListener)

        // Night mode is set before setContentView so the layout inflates with the chosen theme.
        setBackground(sharedPref)
        setContentView(R.layout.activity_main)

        // Order matters: setListView reads listCategory, which setLanguages assigns.
        setLanguages(languagesToDisplayDefault, languagesFirstDefault)
        setListView()
        updateDB()

        if (forGooglePlay) {
            FirebaseApp.initializeApp(this)
            // update_switch defaults to true, so the check runs on each launch until it is stored
            // as false, which the dialog's Ignore button does.
            if (sharedPref.getBoolean("update_switch", true)) {
                checkUpdate(sharedPref)
            }
        }
    }

    /**
     * Does nothing when forGooglePlay is false; params may be null and is passed through
     * unchanged.
     */
    fun firebaseLogEvent(string: String, params: Bundle?) {
        if (forGooglePlay) {
            // Obtain the FirebaseAnalytics instance.
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics?.logEvent(string, params)
            } else {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
                mFirebaseAnalytics?.logEvent(string, params)
            }
        }
    }

    private fun setBackground(prefs: SharedPreferences) {
        // getString marks a missing key. On API 29 and up a missing key defaults to system_default
        // instead, so nothing is written and the final else follows the system. Below API 29, for
        // example on a fresh install on API 28, light is saved and MODE_NIGHT_NO is applied.
        var background: String? = "getString"
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            background = prefs.getString("background", getString(R.string.system_default))
        } else {
            background = prefs.getString("background", "getString")
        }

        if (background == "getString") {
            val editor = prefs.edit()
            editor.putString("background", getString(R.string.light))
            editor.apply()
            // apply updates the in-memory preferences at once, so this read already returns light.
            background = prefs.getString("background", getString(R.string.light))
        }
        if (background == getString(R.string.light)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else if (background == getString(R.string.dark)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            // Any other stored text, system_default included, ends here.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    private fun setListView() {
        val listView = findViewById<ListView>(R.id.list_options)

        listView.run {
            divider = null
            dividerHeight = 0
            // Each row inflates cheat_row and puts its label into the card_title view; the getView
            // override only delegates to ArrayAdapter.
            adapter = object : ArrayAdapter<String>(
                this@MainActivity,
                R.layout.cheat_row,
                R.id.card_title,
                listCategory
            ) {

                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    return super.getView(position, convertView, parent)
                }
            }

            setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
                    val intent = Intent(this@MainActivity, CheatsCategoryActivity::class.java)
                    // The extra is the row index within the array setLanguages chose; the label
                    // text is sent only in the analytics event.
                    intent.putExtra("CATEGORY", position)
                    startActivity(intent)

                    val bundle = Bundle()
                    bundle.putString("platform", listCategory[position])
                    firebaseLogEvent("platform_chosen", bundle)
                }

            })
        }
    }

    private fun setLanguages(languagesToDisplay: String, languagesFirst: String?) {

        // Unknown values fall back to listCategory at both levels. Example: languages_to_display
        // set to all and languages_first set to english gives listCategoryEngRus; languages_first
        // matters only when all languages are shown.
        listCategory = when (languagesToDisplay) {
            getString(R.string.language_all) -> {
                when (languagesFirst) {
                    getString(R.string.language_mixed) -> {
                        CheatsDatabaseHelper.listCategory
                    }
                    getString(R.string.language_english) -> {
                        CheatsDatabaseHelper.listCategoryEngRus
                    }
                    getString(R.string.language_russian) -> {
                        CheatsDatabaseHelper.listCategoryRusEng
                    }
                    else -> {
                        CheatsDatabaseHelper.listCategory
                    }
                }
            }
            getString(R.string.language_english) -> {
                CheatsDatabaseHelper.listCategoryEng
            }
            getString(R.string.language_russian) -> {
                CheatsDatabaseHelper.listCategoryRus
            }
            else -> {
                CheatsDatabaseHelper.listCategory
            }
        }
    }

    private fun checkUpdate(sharedPref: SharedPreferences) {
        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 604800 // fetch at most once a week
        }
        remoteConfig.setConfigSettingsAsync(configSettings)

        val defaultConfigMap: MutableMap<String, Any> = HashMap()
        // With the installed code as default, a key absent on the server gives a value equal to
        // the current code, so no dialog appears.
        defaultConfigMap["latest_app_version"] = getCurrentVersionCode(); // set the current app version by default
        remoteConfig.setDefaultsAsync(defaultConfigMap)

        fun checkForUpdate() {
            // The value is read as a double and truncated, e.g. 14.0 gives 14; the dialog appears
            // only when it exceeds the installed code, such as 14 against 13.
            val latestAppVersion = remoteConfig.getDouble("latest_app_version").toInt()
            if (latestAppVersion > getCurrentVersionCode()) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.update_title).setMessage(R.string.update_message)
                    .setPositiveButton(R.string.update, DialogInterface.OnClickListener { _, _ ->
                        try {
                            // The market scheme is tried first; if no app handles it,
                            // ActivityNotFoundException leads to the store web page instead.
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.fenvotro.cheats")
                                )
                            )
                        } catch (anfe: ActivityNotFoundException) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW, Uri.parse(
                                        "https://play.google.com/store/apps/details?id=com.fenvotro.cheats"
                                    )
                                )
                            )
                        }
                        val bundle = Bundle()
                        bundle.putInt("old_version", getCurrentVersionCode())
                        bundle.putInt("new_version", latestAppVersion)
                        firebaseLogEvent("update_yes", bundle)
                    })
                    .setNegativeButton(R.string.later, DialogInterface.OnClickListener { dialog, id ->
                    })
                    .setNeutralButton(R.string.ignore, DialogInterface.OnClickListener { _, _ ->
                        val editor = sharedPref.edit()
                        // Storing false here makes onCreate skip checkUpdate on later launches.
                        editor.putBoolean("update_switch", false)
                        editor.apply()

                        val bundle = Bundle()
                        bundle.putInt("old_version", getCurrentVersionCode())
                        bundle.putInt("new_version", latestAppVersion)
                        bundle.putBoolean("update_switch", false)
                        firebaseLogEvent("update_ignore", bundle)
                    })
                val dialog = builder.create()
                dialog.show()
            }
        }

        // The listener is scoped to this activity, so the Tasks API drops it when the activity
        // stops; an unsuccessful fetch shows nothing.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                remoteConfig.activate()
                checkForUpdate()
            }
        }
    }

    private fun updateDB() {
        // A failure of this first createDataBase call is reported but not fatal; the second block
        // still tries to open the database.
        val databaseHelper = CheatsDatabaseHelper(this@MainActivity)
        try {
            databaseHelper.createDataBase()
        } catch (ioe: IOException) {
            Toast.makeText(this@MainActivity, "Database IO Exception", Toast.LENGTH_LONG).show()

            val bundle = Bundle()
            bundle.putString("exception_text", ioe.toString())
            firebaseLogEvent("database_unavailable", bundle)
        }

        try {
            db = databaseHelper.readableDatabase
            // The bundled database version. Raise DB_VERSION_NEW to force the stored copy to be
            // replaced.
            var newVersion = CheatsDatabaseHelper.DB_VERSION_NEW

            val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
            // 0 means no version is stored yet and counts as already current, so a first run never
            // deletes the database. Example: stored 3 with DB_VERSION_NEW 4 deletes Cheats, runs
            // createDataBase again and stores 4.
            var oldVersion = sharedPref.getInt(VERSION, 0)
            if (oldVersion == 0) {
                oldVersion = newVersion
            }
            if (oldVersion < newVersion) {
                deleteDatabase("Cheats");
                databaseHelper.createDataBase()
            } else {
                // A stored version higher than DB_VERSION_NEW is kept rather than lowered.
                newVersion = oldVersion
            }

            // Writes only when the value changes. On first run this stores DB_VERSION_NEW.
            if (newVersion != sharedPref.getInt(VERSION, 0)) {
                val editor = sharedPref.edit()
                editor.putInt(VERSION, newVersion)
                editor.apply()
            }
            databaseHelper.close()
        } catch (sqle: SQLiteException) {
            Toast.makeText(this@MainActivity, "Database unavailable", Toast.LENGTH_LONG).show()

            val bundle = Bundle()
            bundle.putString("exception_type", "SQLiteException")
            bundle.putString("exception_text", sqle.toString())
            firebaseLogEvent("database_unavailable", bundle)

        } catch (ioe: IOException) {
            // This branch logs under the generic exception event and, unlike the other catches,
            // shows no toast.
            ioe.printStackTrace()

            val bundle = Bundle()
            bundle.putString("exception_type", "IOException")
            bundle.putString("exception_text", ioe.toString())
            firebaseLogEvent("exception", bundle)
        }
    }

    /**
     * Returns true for every item, settings or not, so no selection reaches the superclass
     * handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onResume() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // Registers the same instance held in sharedPrefListener.
        sharedPref.registerOnSharedPreferenceChangeListener(sharedPrefListener)
        super.onResume()
    }

    companion object {
        /**
         * Preference key holding the database version last recorded by updateDB.
         */
        const val VERSION = "version"

        /**
         * Time in milliseconds of the last recorded back press; in the companion object it is
         * shared by every MainActivity instance in the process.
         */
        private var backPressed: Long = 0
    }

    override fun onBackPressed() {
        // A press within 2000 ms of the recorded one exits; otherwise a toast is shown and the
        // time recorded. While backPressed is still 0 the sum is far below the current time, so
        // the first press only shows the toast.
        if (backPressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed()
        } else {
            Toast.makeText(baseContext, R.string.back_pressed, Toast.LENGTH_SHORT).show()
            backPressed = System.currentTimeMillis()
        }
    }

}
