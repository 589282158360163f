/*
 * Shows the entries of one cheat category, picked by the "CATEGORY" index in the launching intent,
 * as a list that can be filtered from a search box in the app bar. onCreate reads the language
 * preferences to pick two index-aligned arrays, one of category titles and one of table names,
 * then sets the night mode and gives the category's table to a CustomAdapter. The search callbacks
 * pass query text to that adapter and keep the last query in search so a rebuilt menu can apply it
 * again. Tapping an item starts CheatsActivity with the item id and the category index.
 */
package com.fenvotro.cheats

import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SearchView

@Suppress("DEPRECATION")
class CheatsCategoryActivity : AppCompatActivity(), AdapterView.OnItemClickListener {

    private var database: SQLiteDatabase? = null
    private var listView: ListView? = null
    private var adapter: CustomAdapter? = null
    /**
     * Row of the last context-menu selection, taken from its AdapterContextMenuInfo.
     */
    private var position: Int = 0
    private var categoryNo: Int = 0
    /**
     * Indexed by categoryNo together with tableCategory, so entry i of each must describe the same
     * category.
     */
    private lateinit var listCategory: Array<String>
    private lateinit var tableCategory: Array<String>
    /**
     * Last query given to the adapter; an empty string means the list is unfiltered.
     */
    private var search = ""
    private var searchView: SearchView? = null
    /**
     * View handed to every adapter refresh call.
     */
    private lateinit var empty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val languagesToDisplay = sharedPref.getString("languages_to_display", getString(R.string.language_all))
        val languagesFirst = sharedPref.getString("languages_first", getString(R.string.language_mixed))
        // For example, "all" languages with English first selects the EngRus arrays; a display
        // value matching none of the three strings falls back to the mixed arrays.
        when {
            languagesToDisplay == getString(R.string.language_all) -> when {
                languagesFirst == getString(R.string.language_mixed) -> {
                    listCategory = CheatsDatabaseHelper.listCategory
                    tableCategory = CheatsDatabaseHelper.tableCategory
                }
                languagesFirst == getString(R.string.language_english) -> {
                    listCategory = CheatsDatabaseHelper.listCategoryEngRus
                    tableCategory = CheatsDatabaseHelper.tableCategoryEngRus
                }
                languagesFirst == getString(R.string.language_russian) -> {
                    listCategory = CheatsDatabaseHelper.listCategoryRusEng
                    tableCategory = CheatsDatabaseHelper.tableCategoryRusEng
                }
            }
            languagesToDisplay == getString(R.string.language_english) -> {
                listCategory = CheatsDatabaseHelper.listCategoryEng
                tableCategory = CheatsDatabaseHelper.tableCategoryEng
            }
            languagesToDisplay == getString(R.string.language_russian) -> {
                listCategory = CheatsDatabaseHelper.listCategoryRus
                tableCategory = CheatsDatabaseHelper.tableCategoryRus
            }
            else -> {
                listCategory = CheatsDatabaseHelper.listCategory
                tableCategory = CheatsDatabaseHelper.tableCategory
            }
        }
        super.onCreate(savedInstanceState)
        setBackground(sharedPref)
        setContentView(R.layout.activity_category)
        val bundle = intent.extras
        // The extra must be present and must be an Int, and it must be a valid index into both
        // arrays.
        categoryNo = bundle!!["CATEGORY"] as Int
        title = listCategory[categoryNo]
        empty = findViewById(R.id.empty)

        listView = findViewById(R.id.list)
        listView?.divider = null
        listView?.onItemClickListener = this
        registerForContextMenu(listView)

        val table = tableCategory[categoryNo]
        adapter = CustomAdapter(this, table)
        listView?.adapter = adapter
    }

    private fun setBackground(sharedPref: SharedPreferences) {
        var theme: String? = ""
        when {
            // From Android Q a missing preference defaults to system_default, which reaches the
            // follow-system branch below; on older versions the marker default makes the code
            // store light instead.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                theme = sharedPref.getString("background", getString(R.string.system_default))
            }
            else -> {
                theme = sharedPref.getString("background", "getString")
            }
        }
        // "getString" marks that no background has been stored yet
        if (theme == "getString") {
            val editor = sharedPref.edit()
            editor.putString("background", getString(R.string.light))
            editor.apply()
            // apply() updates the in-memory preferences at once, so this read returns the light
            // value just written.
            theme = sharedPref.getString("background", getString(R.string.light))
        }
        when {
            theme == getString(R.string.light) ->
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            theme == getString(R.string.dark) ->
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val intent = Intent(this, CheatsActivity::class.java)
        // Sends the adapter's row id rather than the list position, together with the category so
        // the next screen gets both.
        intent.putExtra(CheatsActivity.EXTRA_CHEATS_NO, id.toInt())
        intent.putExtra("CATEGORY", categoryNo)
        startActivity(intent)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
        // Records the row and then defers to the superclass, so the selection is not marked as
        // handled here.
        position = info.position
        return super.onContextItemSelected(item)
    }

    override fun onDestroy() {
        database?.close()
        adapter?.onDestroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> super.onBackPressed()
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
        }
        // Every item counts as handled, including ones matched by neither branch.
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_category, menu)
        val searchItem = menu.findItem(R.id.menu_item_search)
        searchView = searchItem.actionView as SearchView
        val txtSearch: EditText = searchView!!.findViewById(R.id.search_src_text)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // Re-filters with the saved query whenever the menu is built again while a search is
        // active.
        if (search != "") {
            adapter!!.refresh(search, empty)
        }

        txtSearch.setHintTextColor(resources.getColor(R.color.colorTextHint))
        searchView!!.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                adapter!!.refresh(null, empty)
                search = ""
                // Returning false lets SearchView carry out its default close behaviour after the
                // list is reset.
                return false
            }
        })
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                adapter!!.refresh(query, empty)
                search = query

                val bundle = Bundle()
                bundle.putString("type", "submit")
                MainActivity().firebaseLogEvent("search", bundle)

                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Live search is on by default; when it is off, false is returned and text changes
                // leave the list alone until a query is submitted.
                if (sharedPref.getBoolean("live_search_switch", true)) {
                    adapter!!.refresh(newText, empty)
                    search = newText

                    val bundle = Bundle()
                    bundle.putString("type", "live_search")
                    MainActivity().firebaseLogEvent("search", bundle)

                    return true
                }
                return false
            }
        })
        return true
    }
}
