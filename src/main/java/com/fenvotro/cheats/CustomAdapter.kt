/*
 * Shows the rows of one database table, named by the category given, as a list of titles. The init
 * block opens a writable database, reads the title-shortening preference once and loads every row
 * sorted by Name. refresh swaps in a new cursor, filtered by search text, and can show or hide an
 * empty view. getView and getItemId both read through getItem, which moves the one shared cursor
 * to the requested position. onDestroy closes the cursor and the database helper.
 */
package com.fenvotro.cheats

import android.content.Context
import android.database.Cursor
import android.database.CursorIndexOutOfBoundsException
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class CustomAdapter @JvmOverloads constructor(private val context: Context, private var tableCategory: String = "") :
    BaseAdapter() {

    companion object {
        private const val COLUMN_ID_NUM = 0
        private const val COLUMN_TITLE_NUM = 1
        private const val COLUMN_CHECK_STATUS_NUM = 2
        private const val COLUMN_DESCRIPTION_NUM = 2
        private const val COLUMN_CREATED_AT_NUM = 4
        private const val COLUMN_DONE_AT_NUM = 5
    }

    private var shortenTitle: Boolean = true

    private var cursor: Cursor? = null
    private var cheatsDbHelper: CheatsDatabaseHelper? = null
    private var database: SQLiteDatabase? = null
    private var search: String? = ""
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var empty: TextView? = null

    init {
        cheatsDbHelper = CheatsDatabaseHelper(context)

        try {
            database = cheatsDbHelper!!.writableDatabase
        } catch (e: SQLException) {
            // A failure to open the database is rethrown as an Error with a localized message, so
            // construction stops instead of leaving database null.
            throw Error(context.getString(R.string.database_error))
        }

        // Read only here, so a changed preference takes effect only in a new adapter.
        shortenTitle = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
            "shorten_title_switch",
            true
        )
        cursor = getAllEntries(null)
    }

    constructor(
        context: Context,
        category: String,
        search: String
    ) : this(context, category) {
        // Runs after the primary init, so the unfiltered cursor loaded there is closed and
        // replaced by the search result; no empty view is passed.
        refresh(search, null)
    }

    override fun getCount(): Int {
        return cursor!!.count
    }

    override fun getItem(position: Int): ListElement {
        // Every call repositions the same cursor, so reads must not interleave with another
        // position.
        if (!cursor!!.moveToPosition(position)) {
            throw CursorIndexOutOfBoundsException("Cannot move cursor on position")
        }
        val id = cursor!!.getInt(COLUMN_ID_NUM).toLong()
        val name = cursor!!.getString(COLUMN_TITLE_NUM)
        return ListElement(id, name)
    }

    override fun getItemId(position: Int): Long {
        return getItem(position).id
    }

    override fun getView(position: Int, converView: View?, parent: ViewGroup): View {

        var convertView = converView

        // Inflates a row only when no recycled view is supplied.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cheat_row, parent, false)
        }
        val listElement = getItem(position)

        val textMain = convertView!!.findViewById<TextView>(R.id.card_title)
        textMain.text = listElement.title

        // With shortenTitle true, the title is kept to a single line.
        textMain.setSingleLine(shortenTitle)

        return convertView
    }

    fun dbVersion(): Int {
        return database!!.version
    }

    private fun getAllEntries(search: String?): Cursor {
        val columns = arrayOf(
            "_id",
            "Name"
        )

        // Null or empty search returns all rows; "ace" becomes "%ace%", matching any Name that
        // contains ace.
        return if (!search.isNullOrEmpty()) {
            val selection =
                "Name LIKE ?"
            val selectionArgs = arrayOf("%$search%")
            database!!.query(
                tableCategory, columns, selection, selectionArgs, null, null,
                "Name ASC"
            )
        } else {
            database!!.query(
                tableCategory,
                columns,
                null,
                null,
                null,
                null,
                "Name ASC"
            )
        }
    }

    internal fun refresh(
        search: String?,
        empty: TextView?
    ) {
        this.empty = empty
        this.search = search
        // The old cursor is closed before the new query, then notifyDataSetChanged makes the list
        // read from the new one.
        cursor?.close()
        cursor = getAllEntries(search)
        notifyDataSetChanged()
        // INVISIBLE hides the empty view but keeps its layout space.
        if (cursor!!.count == 0) empty?.visibility = View.VISIBLE
        else empty?.visibility = View.INVISIBLE
    }

    internal fun onDestroy() {
        cursor?.close()
        // The cursor is closed first, then the helper.
        cheatsDbHelper!!.close()
    }
}
