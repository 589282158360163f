/*
 * Ships a prebuilt, read-only SQLite file of cheats and maps the category labels shown to users
 * onto its table names. On first use, createDataBase copies the "Cheats" asset into the app's
 * database folder; openDataBase then opens that copy read-only into myDataBase, and close releases
 * it. Call createDataBase before openDataBase, because opening a file that does not exist throws.
 * The companion arrays come in label/table pairs that share an index, so a picked label resolves
 * to a table name at the same position.
 */
package com.fenvotro.cheats

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import java.io.FileOutputStream
import java.io.IOException

/**
 * Extends SQLiteOpenHelper only for its close handling; reads go through myDataBase, so the
 * helper's create and upgrade callbacks are not involved in opening.
 */
class CheatsDatabaseHelper(private val mContext: Context) : SQLiteOpenHelper(mContext, DB_NAME, null, DB_VERSION) {
    /**
     * Stays null until openDataBase succeeds; close() closes it if present.
     */
    private var myDataBase: SQLiteDatabase? = null

    /**
     * Копирует базу из assets, если она еще не существует.
     */

    @Throws(IOException::class)
    fun createDataBase() {
        // Existence is tested by trying to open the file, so only a file SQLite can open counts as
        // present.
        val dbExist = checkDataBase()
        if (!dbExist) {
            try {
                copyDataBase()
            } catch (e: IOException) {
                // The IOException is rethrown as an Error, which callers catching IOException will
                // not catch.
                throw Error("Error copying database")
            }
        }
    }

    /**
     * Проверяет, существует ли уже эта база, чтобы избежать повторного копирования файла каждый раз, когда открыто приложение
     *
     * @return true если существует
     */
    private fun checkDataBase(): Boolean {
        var checkDB: SQLiteDatabase? = null
        try {
            val databasePath = mContext.getDatabasePath(DB_NAME)
            // Opening a missing file throws SQLiteException, which leaves checkDB null and makes
            // the method return false.
            checkDB = SQLiteDatabase.openDatabase(databasePath.path, null, SQLiteDatabase.OPEN_READONLY)
        } catch (e: SQLiteException) {
            // база еще не существует
        }
        // Closes the probe handle right away; it only served to test that the file opens.
        checkDB?.close()
        return checkDB != null
    }

    /**
     * Копирует базу данных из assets в каталог баз данных приложения.
     *
     * @throws IOException, если файл не может быть скопирован
     */
    @Throws(IOException::class)
    private fun copyDataBase() {
        // Asset name and database name are both "Cheats", so the copy lands exactly where
        // checkDataBase and openDataBase look.
        val dbSourceStream = mContext.assets.open("Cheats") // asset file name
        val databasePath = mContext.getDatabasePath(DB_NAME) // full database path
        // Creates or truncates the target file, so a copy always starts from an empty file.
        val dbStreamOut = FileOutputStream(databasePath.path)
        try {
            val buffer = ByteArray(1024) // copy buffer
            // Reads up to 1024 bytes per pass; read returns -1 at end of stream, which ends the
            // loop. For example, a 2500-byte asset is written as 1024, 1024 and 452 bytes.
            var length = dbSourceStream.read(buffer)
            while (length > 0) {
                dbStreamOut.write(buffer, 0, length)
                length = dbSourceStream.read(buffer)
            }

            // Flushes the stream before it is closed.
            dbStreamOut.flush()
        } finally {
            // закрываем потоки
            dbStreamOut.close()
            // Both streams are closed in finally, so a failed read or write still releases them.
            dbSourceStream.close()
        }
    }

    @Throws(SQLException::class)
    fun openDataBase() {
        // The path matches the one copyDataBase wrote to; without that copy, openDatabase throws.
        val dbPath = mContext.getDatabasePath(DB_NAME)
        // Replaces any earlier handle without closing it, so calling this twice leaves the first
        // handle open.
        myDataBase = SQLiteDatabase.openDatabase(dbPath.path, null, SQLiteDatabase.OPEN_READONLY)
    }

    /**
     * Synchronized so that closing the own handle and the helper's handle happen as one step
     * relative to other synchronized calls.
     */
    @Synchronized
    override fun close() {
        myDataBase?.close()
        super.close()
    }

    /**
     * Left empty because the schema and data arrive with the copied asset, not from SQL run here.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // база копируется из assets
    }

    /**
     * Left empty: a version change runs no migration, and the file is not copied again once it
     * exists.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        // Информация о базе данных.
        const val DB_NAME = "Cheats"
        /**
         * Version passed to SQLiteOpenHelper; the read-only file opened by openDataBase does not
         * pass through the helper's versioning.
         */
        const val DB_VERSION = 1
        const val DB_VERSION_NEW = 11

        // ПОЛЯ БАЗ ДАННЫХ
        const val TABLE_CATEGORY = "CATEGORY" // Имя столбца
        /**
         * Column names shared by every category table, for queries and cursors that read them.
         */
        const val TABLE_NAME = "Name" // Имя столбца
        const val TABLE_ID = "_id" // Идентификатор столбца
        const val TABLE_DESCRIPTION = "Description" // столбец "Описание"

        // ТАБЛИЦЫ КАТЕГОРИЙ
        private const val CATEGORY_PC_RUS = "PCRus"
        /**
         * Each value is a table name in the asset database; the Rus/Eng suffix separates the two
         * language versions of a platform.
         */
        private const val CATEGORY_PC_ENG = "PCEng"
        private const val CATEGORY_iOS_RUS = "iOSRus"
        private const val CATEGORY_iOS_ENG = "iOSEng"
        private const val CATEGORY_SWITCH_ENG = "SwitchEng"
        private const val CATEGORY_FLASH_RUS = "FlashRus"
        private const val CATEGORY_NGAGE_ENG = "NGageEng"
        private const val CATEGORY_NGAGE_RUS = "NGageRus"
        private const val CATEGORY_JAVA_ENG = "JavaEng"
        private const val CATEGORY_JAVA_RUS = "JavaRus"
        private const val CATEGORY_XBOX_RUS = "XboxRus"
        private const val CATEGORY_XBOX_ENG = "XboxEng"
        private const val CATEGORY_XBOX_ONE_ENG = "XboxOneEng"
        private const val CATEGORY_XBOX_360_RUS = "Xbox360Rus"
        private const val CATEGORY_XBOX_360_ENG = "Xbox360Eng"
        private const val CATEGORY_ANDROID_RUS = "AndroidRus"
        private const val CATEGORY_ANDROID_ENG = "AndroidEng"
        private const val CATEGORY_PLAYSTATION_12_RUS = "PlayStation12Rus"
        private const val CATEGORY_PLAYSTATION_12_ENG = "PlayStation12Eng"
        private const val CATEGORY_PLAYSTATION_PORTABLE_RUS = "PlayStationPortableRus"
        private const val CATEGORY_PLAYSTATION_PORTABLE_ENG = "PlayStationPortableEng"
        private const val CATEGORY_PLAYSTATION_VITA_RUS = "PlayStationVitaRus"
        private const val CATEGORY_PLAYSTATION_VITA_ENG = "PlayStationVitaEng"
        private const val CATEGORY_PLAYSTATION_3_RUS = "PlayStation3Rus"
        private const val CATEGORY_PLAYSTATION_3_ENG = "PlayStation3Eng"
        private const val CATEGORY_PLAYSTATION_4_ENG = "PlayStation4Eng"
        private const val CATEGORY_PLAYSTATION_5_ENG = "PlayStation5Eng"
        /**
         * Labels in this array pair by index with tableCategory (27 entries each); index 2, "🇷🇺
         * Flash", maps to "FlashRus".
         */
        var listCategory =
            arrayOf("🇺🇸 Android", "🇷🇺 Android", "🇷🇺 Flash", "🇺🇸 iOS", "🇷🇺 iOS", "🇺🇸 Java", "🇷🇺 Java", "🇺🇸 N-Gage",
                "🇷🇺 N-Gage", "🇺🇸 PC", "🇷🇺 PC", "🇺🇸 PlayStation 1 & 2", "🇷🇺 PlayStation 1 & 2", "🇺🇸 PlayStation 3", "🇷🇺 PlayStation 3",
                "🇺🇸 PlayStation 4", "🇺🇸 PlayStation 5", "🇺🇸 PlayStation Portable", "🇷🇺 PlayStation Portable", "🇺🇸 PlayStation Vita", "🇷🇺 PlayStation Vita",
                "🇺🇸 Switch", "🇺🇸 Xbox", "🇷🇺 Xbox", "🇺🇸 Xbox 360", "🇷🇺 Xbox 360", "🇺🇸 Xbox One"
            )
        /**
         * Russian-only labels, 12 entries, paired by index with tableCategoryRus.
         */
        var listCategoryRus = arrayOf(
            "🇷🇺 Android", "🇷🇺 Flash", "🇷🇺 iOS", "🇷🇺 Java", "🇷🇺 N-Gage",
            "🇷🇺 PC", "🇷🇺 PlayStation 1 & 2", "🇷🇺 PlayStation 3",
            "🇷🇺 PlayStation Portable", "🇷🇺 PlayStation Vita", "🇷🇺 Xbox", "🇷🇺 Xbox 360"
        )
        /**
         * English-only labels, 15 entries, paired by index with tableCategoryEng; Flash has no
         * English entry.
         */
        var listCategoryEng = arrayOf(
            "🇺🇸 Android", "🇺🇸 iOS", "🇺🇸 Java", "🇺🇸 N-Gage", "🇺🇸 PC", "🇺🇸 PlayStation 1 & 2", "🇺🇸 PlayStation 3",
            "🇺🇸 PlayStation 4", "🇺🇸 PlayStation 5","🇺🇸 PlayStation Portable", "🇺🇸 PlayStation Vita", "🇺🇸 Switch", "🇺🇸 Xbox", "🇺🇸 Xbox 360", "🇺🇸 Xbox One"
        )
        /**
         * Fifteen English labels followed by twelve Russian ones; pairs by index with
         * tableCategoryEngRus, so index 15 is "🇷🇺 Android" → "AndroidRus".
         */
        var listCategoryEngRus = arrayOf(
            "🇺🇸 Android", "🇺🇸 iOS", "🇺🇸 Java", "🇺🇸 N-Gage", "🇺🇸 PC", "🇺🇸 PlayStation 1 & 2",
            "🇺🇸 PlayStation 3","🇺🇸 PlayStation 4", "🇺🇸 PlayStation 5", "🇺🇸 PlayStation Portable", "🇺🇸 PlayStation Vita",
            "🇺🇸 Switch", "🇺🇸 Xbox", "🇺🇸 Xbox 360", "🇺🇸 Xbox One", "🇷🇺 Android",
            "🇷🇺 Flash", "🇷🇺 iOS", "🇷🇺 Java", "🇷🇺 N-Gage", "🇷🇺 PC",
            "🇷🇺 PlayStation 1 & 2", "🇷🇺 PlayStation 3", "🇷🇺 PlayStation Portable",
            "🇷🇺 PlayStation Vita", "🇷🇺 Xbox", "🇷🇺 Xbox 360"
        )
        /**
         * Twelve Russian labels followed by fifteen English ones; pairs by index with
         * tableCategoryRusEng, so index 12 is "🇺🇸 Android" → "AndroidEng".
         */
        var listCategoryRusEng = arrayOf(
            "🇷🇺 Android", "🇷🇺 Flash", "🇷🇺 iOS", "🇷🇺 Java", "🇷🇺 N-Gage",
            "🇷🇺 PC", "🇷🇺 PlayStation 1 & 2", "🇷🇺 PlayStation 3",
            "🇷🇺 PlayStation Portable", "🇷🇺 PlayStation Vita", "🇷🇺 Xbox", "🇷🇺 Xbox 360",
            "🇺🇸 Android", "🇺🇸 iOS", "🇺🇸 Java", "🇺🇸 N-Gage", "🇺🇸 PC", "🇺🇸 PlayStation 1 & 2", "🇺🇸 PlayStation 3",
            "🇺🇸 PlayStation 4", "🇺🇸 PlayStation 5","🇺🇸 PlayStation Portable", "🇺🇸 PlayStation Vita", "🇺🇸 Switch", "🇺🇸 Xbox", "🇺🇸 Xbox 360", "🇺🇸 Xbox One"


        )
        /**
         * Holds the table names for listCategory in the same order. These arrays are public vars,
         * so reassigning or reordering one without its partner breaks the index pairing.
         */
        var tableCategory = arrayOf(
            CATEGORY_ANDROID_ENG, CATEGORY_ANDROID_RUS, CATEGORY_FLASH_RUS, CATEGORY_iOS_ENG,
            CATEGORY_iOS_RUS, CATEGORY_JAVA_ENG, CATEGORY_JAVA_RUS, CATEGORY_NGAGE_ENG,
            CATEGORY_NGAGE_RUS, CATEGORY_PC_ENG, CATEGORY_PC_RUS, CATEGORY_PLAYSTATION_12_ENG,
            CATEGORY_PLAYSTATION_12_RUS, CATEGORY_PLAYSTATION_3_ENG, CATEGORY_PLAYSTATION_3_RUS,
            CATEGORY_PLAYSTATION_4_ENG, CATEGORY_PLAYSTATION_5_ENG, CATEGORY_PLAYSTATION_PORTABLE_ENG, CATEGORY_PLAYSTATION_PORTABLE_RUS,
            CATEGORY_PLAYSTATION_VITA_ENG, CATEGORY_PLAYSTATION_VITA_RUS, CATEGORY_SWITCH_ENG, CATEGORY_XBOX_ENG,
            CATEGORY_XBOX_RUS, CATEGORY_XBOX_360_ENG, CATEGORY_XBOX_360_RUS, CATEGORY_XBOX_ONE_ENG
        )
        /**
         * Table names for listCategoryRus, same order, 12 entries.
         */
        var tableCategoryRus = arrayOf(
            CATEGORY_ANDROID_RUS, CATEGORY_FLASH_RUS,
            CATEGORY_iOS_RUS, CATEGORY_JAVA_RUS, CATEGORY_NGAGE_RUS,
            CATEGORY_PC_RUS, CATEGORY_PLAYSTATION_12_RUS, CATEGORY_PLAYSTATION_3_RUS,
            CATEGORY_PLAYSTATION_PORTABLE_RUS, CATEGORY_PLAYSTATION_VITA_RUS,
            CATEGORY_XBOX_RUS, CATEGORY_XBOX_360_RUS
        )
        /**
         * Table names for listCategoryEng, same order, 15 entries.
         */
        var tableCategoryEng = arrayOf(
            CATEGORY_ANDROID_ENG, CATEGORY_iOS_ENG,
            CATEGORY_JAVA_ENG, CATEGORY_NGAGE_ENG, CATEGORY_PC_ENG, CATEGORY_PLAYSTATION_12_ENG,
            CATEGORY_PLAYSTATION_3_ENG, CATEGORY_PLAYSTATION_4_ENG, CATEGORY_PLAYSTATION_5_ENG, CATEGORY_PLAYSTATION_PORTABLE_ENG,
            CATEGORY_PLAYSTATION_VITA_ENG, CATEGORY_SWITCH_ENG, CATEGORY_XBOX_ENG, CATEGORY_XBOX_360_ENG, CATEGORY_XBOX_ONE_ENG
        )
        /**
         * Table names for listCategoryEngRus: the English block first, then the Russian block, 27
         * entries.
         */
        var tableCategoryEngRus = arrayOf(
            CATEGORY_ANDROID_ENG, CATEGORY_iOS_ENG,
            CATEGORY_JAVA_ENG, CATEGORY_NGAGE_ENG, CATEGORY_PC_ENG,
            CATEGORY_PLAYSTATION_12_ENG, CATEGORY_PLAYSTATION_3_ENG, CATEGORY_PLAYSTATION_4_ENG, CATEGORY_PLAYSTATION_5_ENG,
            CATEGORY_PLAYSTATION_PORTABLE_ENG,
            CATEGORY_PLAYSTATION_VITA_ENG, CATEGORY_SWITCH_ENG, CATEGORY_XBOX_ENG,
            CATEGORY_XBOX_360_ENG, CATEGORY_XBOX_ONE_ENG, CATEGORY_ANDROID_RUS,
            CATEGORY_FLASH_RUS,
            CATEGORY_iOS_RUS, CATEGORY_JAVA_RUS, CATEGORY_NGAGE_RUS,
            CATEGORY_PC_RUS, CATEGORY_PLAYSTATION_12_RUS,
            CATEGORY_PLAYSTATION_3_RUS, CATEGORY_PLAYSTATION_PORTABLE_RUS,
            CATEGORY_PLAYSTATION_VITA_RUS, CATEGORY_XBOX_RUS, CATEGORY_XBOX_360_RUS
        )
        /**
         * Table names for listCategoryRusEng: the Russian block first, then the English block, 27
         * entries.
         */
        var tableCategoryRusEng = arrayOf(
            CATEGORY_ANDROID_RUS, CATEGORY_FLASH_RUS,
            CATEGORY_iOS_RUS, CATEGORY_JAVA_RUS, CATEGORY_NGAGE_RUS,
            CATEGORY_PC_RUS, CATEGORY_PLAYSTATION_12_RUS,
            CATEGORY_PLAYSTATION_3_RUS, CATEGORY_PLAYSTATION_PORTABLE_RUS,
            CATEGORY_PLAYSTATION_VITA_RUS, CATEGORY_XBOX_RUS, CATEGORY_XBOX_360_RUS,
            CATEGORY_ANDROID_ENG, CATEGORY_iOS_ENG,
            CATEGORY_JAVA_ENG, CATEGORY_NGAGE_ENG, CATEGORY_PC_ENG, CATEGORY_PLAYSTATION_12_ENG,
            CATEGORY_PLAYSTATION_3_ENG, CATEGORY_PLAYSTATION_4_ENG, CATEGORY_PLAYSTATION_5_ENG,
            CATEGORY_PLAYSTATION_PORTABLE_ENG,
            CATEGORY_PLAYSTATION_VITA_ENG, CATEGORY_SWITCH_ENG, CATEGORY_XBOX_ENG,
            CATEGORY_XBOX_360_ENG, CATEGORY_XBOX_ONE_ENG
        )
    }
}
