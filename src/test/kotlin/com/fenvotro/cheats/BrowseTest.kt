/*
 * Drives the browse flow under Robolectric: the main screen's platform list opens a
 * CheatsCategoryActivity, whose game list opens a CheatsActivity, and the tests check what those
 * screens show, how search narrows the games, what sharing sends and how the banner and
 * interstitial ads behave. openGame builds on openPlatform, which starts from the main screen, so
 * every screen is reached by real clicks rather than a hand-made intent. Many checks find
 * analytics entries by substring, so event names and parameter text must keep matching.
 * Remote-config values changed inside a test are reset after it.
 */
package com.fenvotro.cheats

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * Runs after every test so a server value set by one test, such as the banner switch, does not
     * carry into the next.
     */
    @After
    fun tearDown() = resetFirebase()

    /** Main screen, then the platform at this row of the default list. */
    private fun openPlatform(row: Int): CheatsCategoryActivity {
        val main = startMain()
        main.findViewById<ListView>(R.id.list_options).click(row)
        return main.follow()
    }

    private fun openGame(row: Int): CheatsActivity {
        // Row 9 of the default main list is the US PC platform, so the row passed in picks one of
        // its games in name order, e.g. row 0 is Ancient Keep.
        val category = openPlatform(9) // 🇺🇸 PC
        category.findViewById<ListView>(R.id.list).click(row)
        return category.follow()
    }

    /**
     * The !! fails the test at once if no SearchView is found under the window's decor view.
     */
    private fun CheatsCategoryActivity.searchView() = window.decorView.first(SearchView::class.java)!!

    @Test
    fun aPlatformListsItsGamesByName() {
        val category = openPlatform(9)

        assertEquals("🇺🇸 PC", category.title)
        val games = category.findViewById<ListView>(R.id.list).rows()
        // The four PC games are expected in alphabetical order.
        assertEquals(listOf("Ancient Keep", "Blocky Builders", "Moonlit Harbor", "Zephyr Rally"), games)
        assertTrue(analytics().any { it.startsWith("platform_chosen") && "🇺🇸 PC" in it })

        // An adapter made with a table and a search lists that table's matches at once.
        val filtered = CustomAdapter(category, CheatsDatabaseHelper.tableCategory[9], "bl")
        // Matching ignores case: the lowercase "bl" still matches "Blocky Builders", and none of
        // the other three titles contains it.
        assertEquals(listOf("Blocky Builders"), (0 until filtered.count).map { filtered.getItem(it).title })
    }

    @Test
    fun liveSearchFiltersAsYouTypeAndClosingShowsAll() {
        val category = openPlatform(9)
        val list = category.findViewById<ListView>(R.id.list)
        val empty = category.findViewById<TextView>(R.id.empty)
        val search = category.searchView()

        // Live search is on by default, so setting the query without submitting already filters,
        // and the empty-state text stays hidden while rows remain.
        search.setQuery("bl", false)
        assertEquals(listOf("Blocky Builders"), list.rows())
        assertEquals(View.INVISIBLE, empty.visibility)
        assertTrue(analytics().any { it.startsWith("search") && "live_search" in it })

        // A query with no match empties the adapter and shows the empty TextView in place of the
        // list.
        search.setQuery("no such game", false)
        assertEquals(0, list.adapter.count)
        assertEquals(View.VISIBLE, empty.visibility)

        search.isIconified = true // clears the text
        search.isIconified = true // closes
        // Once the view closes, all four games must come back rather than the last filtered set.
        assertEquals(4, list.adapter.count)
        assertEquals(View.INVISIBLE, empty.visibility)
    }

    @Test
    fun withoutLiveSearchOnlyASubmittedQueryFilters() {
        val category = openPlatform(9)
        // The switch is turned off after the screen has opened, so the test expects the setting to
        // be read when a query arrives, not once at creation.
        PreferenceManager.getDefaultSharedPreferences(category).edit().putBoolean("live_search_switch", false).commit()
        val list = category.findViewById<ListView>(R.id.list)

        // Unsubmitted text leaves all four games listed.
        category.searchView().setQuery("harbor", false)
        assertEquals(4, list.adapter.count)

        // Submitting the same text filters to the single match and logs a search marked as submit.
        category.searchView().setQuery("harbor", true)
        assertEquals(listOf("Moonlit Harbor"), list.rows())
        assertTrue(analytics().any { it.startsWith("search") && "submit" in it })
    }

    @Test
    fun aGameShowsItsNamePlatformAndDescription() {
        val cheat = openGame(0)

        assertEquals("Ancient Keep", cheat.findViewById<TextView>(R.id.name).text.toString())
        val description = cheat.findViewById<TextView>(R.id.description).text.toString()
        // The description begins with the platform line and then carries the cheat text.
        assertTrue(description.startsWith("Platform: 🇺🇸 PC"))
        assertTrue("Type STONEWALL during play for full health." in description)
        assertTrue(analytics().any { it.startsWith("game_chosen") && "Ancient Keep" in it })

        // A game that has no row opens an empty screen instead of crashing.
        val missing = Intent(cheat, CheatsActivity::class.java)
            .putExtra(CheatsActivity.EXTRA_CHEATS_NO, 999).putExtra("CATEGORY", 9)
        // Number 999 has no row in the PC table; the screen must still pass setup and show an
        // empty name.
        val blank = Robolectric.buildActivity(CheatsActivity::class.java, missing).setup().get()
        assertEquals("", blank.findViewById<TextView>(R.id.name).text.toString())
    }

    @Test
    fun shareSendsTheNameAndTheDescriptionAsText() {
        val cheat = openGame(0)
        // The share menu item starts a chooser that wraps the actual ACTION_SEND intent.
        shadowOf(cheat).clickMenuItem(R.id.action_share)

        val chooser = shadowOf(cheat).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated on newer API levels, hence the suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Ancient Keep\n\nPlatform: 🇺🇸 PC"))
        // The shared text must carry the cheat lines as plain text with no <b> tags.
        assertTrue("OPENGATES - all levels" in text && "<b>" !in text)
    }

    @Test
    fun theBannerFollowsTheRemoteSettingAndItsDefault() {
        // With no server value the banner setting defaults to on, so the ad view is visible.
        assertEquals(View.VISIBLE, openGame(0).findViewById<AdView>(R.id.adView).visibility)
        // Reset before setting the server value so the second screen does not see config state
        // left by the first.
        resetFirebase()

        // A "false" server string hides the banner with GONE, not INVISIBLE, and logs
        // display_ads=false.
        FirebaseRemoteConfig.serverValues["admob_banner_ads_enabled"] = "false"
        assertEquals(View.GONE, openGame(0).findViewById<AdView>(R.id.adView).visibility)
        assertTrue(analytics().any { it.startsWith("display_ads") && "display_ads=false" in it })
    }

    @Test
    fun theInterstitialShowsOnBackAndLoadsAgain() {
        val cheat = openGame(0)
        // The interstitial is a private field read by reflection, so renaming it breaks this test.
        val field = CheatsActivity::class.java.getDeclaredField("mInterstitialAd").apply { isAccessible = true }
        val ad = field.get(cheat) as InterstitialAd
        assertTrue(ad.isLoaded)
        // The app's own listener is kept so the wrapper can count closes and still pass each close
        // on to the app.
        val appListener = ad.adListener!!
        var shown = 0
        ad.adListener = object : AdListener() {
            override fun onAdClosed() {
                shown++
                appListener.onAdClosed()
            }
        }

        // The back press must show the loaded ad once, load a new one and only then finish, so the
        // ad comes before leaving rather than replacing it.
        cheat.onBackPressed()
        assertEquals(1, shown)
        assertTrue(ad.isLoaded)
        assertTrue(cheat.isFinishing)
    }
}
