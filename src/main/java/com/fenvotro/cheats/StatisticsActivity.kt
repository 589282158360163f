/*
 * Shows how many rows each category table holds and their sum. listCategory and tableCategory are
 * read as parallel arrays: label i is paired with table i, so tableCategory needs at least as many
 * entries as listCategory.
 */
package com.fenvotro.cheats

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

class StatisticsActivity : AppCompatActivity() {

    private lateinit var listCategory: Array<String>
    private lateinit var tableCategory: Array<String>

    private lateinit var description: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        listCategory = CheatsDatabaseHelper.listCategory
        tableCategory = CheatsDatabaseHelper.tableCategory

        // A missing value counts as light. Any value other than light or dark, including system
        // default, follows the system setting.
        val background = sharedPref.getString("background", getString(R.string.light))
        if (background == getString(R.string.dark)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else if (background == getString(R.string.light)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }

        setContentView(R.layout.activity_statistics)

        try {
            // Example: two tables with 10 and 5 rows produce a line ending in 10 games and one
            // ending in 5 games, then a blank line and Total number: 15 games.
            val db = CheatsDatabaseHelper(this).readableDatabase
            var totalNumber = 0
            var messageToUser = ""

            for (i in listCategory.indices) {
                val categoryEntries = DatabaseUtils.queryNumEntries(db, tableCategory[i])
                messageToUser += "\n" + listCategory[i] + " - " + categoryEntries + " games"
                // queryNumEntries returns a Long; it is narrowed to Int for the running sum.
                totalNumber += categoryEntries.toInt()
            }
            db.close()

            messageToUser += "\n\nTotal number: " + totalNumber + " games"

            description = findViewById(R.id.statistics)
            description.text = messageToUser

        } catch (sqle: SQLiteException) {
            // On failure the statistics view keeps its layout text and only this toast is shown.
            Toast.makeText(this@StatisticsActivity, "Database unavailable", Toast.LENGTH_LONG).show()

        }
    }

}
