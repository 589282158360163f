/*
 * Checks that choices made in Settings, opened from the main screen's menu, take effect at once:
 * night mode, which platforms the main list shows and in what order, and whether platform rows fit
 * on one line, plus the statistics and about screens reached from Settings. choose mimics the list
 * dialog by asking the change listener first and storing the value only if it agrees, so the app's
 * listeners run as in real use. Tests that inspect the main list use the same MainActivity that
 * opened Settings, so changes must reach a screen already beneath it.
 */
package com.fenvotro.cheats

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import java.lang.ref.WeakReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @After
    fun tearDown() = resetFirebase()

    /**
     * Opens Settings from the main menu and returns the preference fragment held in its
     * R.id.settings container.
     */
    private fun openSettings(main: MainActivity): PreferenceFragmentCompat {
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val settings = main.follow<SettingsActivity>()
        return settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    /** Picks a value as the list's dialog does. */
    private fun PreferenceFragmentCompat.choose(key: String, value: String) {
        val list = findPreference<ListPreference>(key)!!
        // callChangeListener returns false when the listener rejects the value, and then the
        // stored value stays unchanged.
        if (list.callChangeListener(value)) list.value = value
    }

    @Test
    fun backgroundAppliesTheThemeAtOnce() {
        // Restored alone, with no main screen beneath, Settings applies the choice itself, even
        // after a garbage collection.
        val restored = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val probe = WeakReference(Any())
        // System.gc is only a request, so the loop repeats until the weak reference to a fresh
        // object is cleared, proving a collection ran.
        while (probe.get() != null) System.gc()
        (restored.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat)
            .choose("background", "Light")
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())

        // The same mapping must hold with Settings opened above a main screen: Dark gives YES,
        // Light NO, System default FOLLOW_SYSTEM.
        val settings = openSettings(startMain())

        settings.choose("background", "Dark")
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        settings.choose("background", "Light")
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        settings.choose("background", "System default")
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun languagesReorderTheMainListAtOnce() {
        val main = startMain()
        val settings = openSettings(main)
        val list = main.findViewById<ListView>(R.id.list_options)

        settings.choose("languages_to_display", "English")
        // English alone leaves exactly the listCategoryEng entries, 15 rows, in that array's
        // order.
        assertEquals(CheatsDatabaseHelper.listCategoryEng.toList(), list.rows())
        assertEquals(15, list.adapter.count)

        settings.choose("languages_to_display", "All")
        settings.choose("languages_first", "Russian")
        // All shows 27 platforms; with Russian first, the first 12 rows carry the Russian flag and
        // 27 - 12 = 15 English rows follow.
        assertEquals(27, list.adapter.count)
        assertTrue(list.rows().take(12).all { it.startsWith("🇷🇺") })

        // The platform screen reads the same order: row 12 is now the first English one.
        list.click(12)
        // The title shows that the platform screen resolved row 12 through the reordered list.
        assertEquals("🇺🇸 Android", main.follow<CheatsCategoryActivity>().title)
    }

    @Test
    fun shortenTitleSwitchChangesThePlatformScreen() {
        val main = startMain()
        // Each call opens the platform at row 0 anew, so a fresh adapter builds the first row
        // through getView with whatever the switch holds at that moment.
        fun firstRow(): TextView {
            main.findViewById<ListView>(R.id.list_options).click(0)
            val list = main.follow<CheatsCategoryActivity>().findViewById<ListView>(R.id.list)
            return list.adapter.getView(0, null, list) as TextView
        }
        // Shortened titles are on by default, giving single-line rows.
        assertTrue(firstRow().isSingleLine)

        val switch = openSettings(main).findPreference<SwitchPreferenceCompat>("shorten_title_switch")!!
        // Setting isChecked on the preference persists it, so the next platform screen lets rows
        // wrap over several lines.
        switch.isChecked = false
        assertFalse(firstRow().isSingleLine)
    }

    @Test
    fun statisticsCountTheGamesOfEachPlatform() {
        val settings = openSettings(startMain())
        settings.findPreference<Preference>("statistics")!!.performClick()

        val text = settings.requireActivity().follow<StatisticsActivity>().findViewById<TextView>(R.id.statistics).text
        val lines = text.lines().filter { it.isNotEmpty() }
        // 28 non-blank lines: one per platform (27, as in the main list with All) plus the total
        // line.
        assertEquals(28, lines.size)
        assertEquals("🇺🇸 Android - 3 games", lines[0])
        assertEquals("🇷🇺 Android - 4 games", lines[1])
        // The total across all platforms is 94 games.
        assertEquals("Total number: 94 games", lines.last())
    }

    @Test
    fun otherAppsOpensTheStoreOrElseTheWebPage() {
        val settings = openSettings(startMain())
        settings.findPreference<Preference>("about")!!.performClick()
        val about = settings.requireActivity().follow<AboutActivity>()
        val button = about.findViewById<Button>(R.id.other_apps)

        // Robolectric does not check intent targets by default, so the market link starts as if a
        // store app were installed and is logged with isPlayStore=true.
        button.performClick()
        assertEquals("market://dev?id=0000000000000000000", shadowOf(about).nextStartedActivity.dataString)
        assertTrue(analytics().last().startsWith("go_to_play_store") && "isPlayStore=true" in analytics().last())

        // No store app: only a browser handles the link.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"))
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(about.packageManager).addResolveInfoForIntent(web, browser)
        // From here, starting an intent that no registered activity handles fails, so the market
        // link fails and the button falls back to the web link the browser entry resolves.
        shadowOf(about.application).checkActivities(true)
        button.performClick()
        assertEquals(web.dataString, shadowOf(about).nextStartedActivity.dataString)
        // The fallback is logged with isPlayStore=false.
        assertTrue("isPlayStore=false" in analytics().last())
    }
}
