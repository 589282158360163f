/*
 * Checks what MainActivity does on launch: it copies the bundled Cheats database and stores its
 * version in the default preferences, it needs two back presses to exit, and it shows an update
 * dialog driven by the latest_app_version remote value. Each test puts its remote values into
 * serverValues before startMain, since the fetch at launch copies that map.
 */
package com.fenvotro.cheats

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * This is a getter, so each use reads the application's default preferences as they stand at
     * that moment.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = resetFirebase()

    @Test
    fun startListsPlatformsAndCopiesTheDatabase() {
        val main = startMain()

        val rows = main.findViewById<ListView>(R.id.list_options).rows()
        assertEquals(CheatsDatabaseHelper.listCategory.toList(), rows)
        assertEquals(27, rows.size)
        assertTrue(main.getDatabasePath("Cheats").exists())
        // After the copy the stored version is 11, the value that the next test's older 5 is
        // compared against.
        assertEquals(11, prefs.getInt(MainActivity.VERSION, 0))
    }

    @Test
    fun anOlderStoredVersionCopiesTheBundledDatabaseAgain() {
        val context = RuntimeEnvironment.getApplication()
        // These lines build an installed copy, empty its PCEng table and store version 5, so
        // startMain sees an older stored version and must copy the bundled file over it.
        CheatsDatabaseHelper(context).createDataBase()
        val db = CheatsDatabaseHelper(context).writableDatabase
        db.execSQL("DELETE FROM PCEng")
        db.close()
        prefs.edit().putInt(MainActivity.VERSION, 5).commit()

        startMain()

        assertEquals(11, prefs.getInt(MainActivity.VERSION, 0))
        // PCEng having 4 rows again proves that the database file was replaced, not just the
        // stored number.
        assertEquals(4, android.database.DatabaseUtils.queryNumEntries(CheatsDatabaseHelper(context).readableDatabase, "PCEng"))
    }

    @Test
    fun theFirstBackShowsAToastAndASecondWithinTwoSecondsLeaves() {
        val main = startMain()

        main.onBackPressed()
        assertEquals(main.getString(R.string.back_pressed), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)

        // 1500 ms stays inside the two-second window, so the second press finishes the screen.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun aNewerRemoteVersionOffersTheUpdate() {
        // Remote version 2 counts as newer than the installed app, while version 1 in the last
        // test does not.
        FirebaseRemoteConfig.serverValues["latest_app_version"] = "2"
        val main = startMain()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs what the button click posted on the main looper before the checks read the started
        // activity and the dialog.
        shadowOf(Looper.getMainLooper()).idle()

        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.fenvotro.cheats", store.dataString)
        assertTrue(analytics().any { it.startsWith("update_yes") && "new_version=2" in it })
        assertFalse(dialog.isShowing)
    }

    @Test
    fun ignoreStopsLaterUpdateChecks() {
        FirebaseRemoteConfig.serverValues["latest_app_version"] = "2"
        startMain()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(prefs.getBoolean("update_switch", true))
        assertTrue(analytics().any { it.startsWith("update_ignore") })

        // Clears the recorded dialog, so a null below can only mean the second launch showed none,
        // even though serverValues still offers 2.
        ShadowDialog.reset()
        startMain()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun noDialogWhenTheRemoteVersionIsNotNewer() {
        FirebaseRemoteConfig.serverValues["latest_app_version"] = "1"
        startMain()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
