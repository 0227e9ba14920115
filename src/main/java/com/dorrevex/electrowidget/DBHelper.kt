/*
 * Opens the local SQLite database "electro" at schema version 4 and defines its only table,
 * raspline, which holds timetable rows that each carry a widget column.
 */
package com.dorrevex.electrowidget

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class DBHelper(context: Context) : SQLiteOpenHelper(context, "electro",
        null, version) {

    init {
        Log.d(LOG_TAG, "--- Constructor ---")
    }

    override fun onCreate(db: SQLiteDatabase) {
        Log.d(LOG_TAG, "--- onCreate database ---")

        db.execSQL(
                "create table raspline (" +
                        "id integer primary key autoincrement," +
                        "direction boolean," +
                        "widget integer," +
                        "start string," +
                        "finish string," +
                        "statfrom text," +
                        "statto text," +
                        "stops text," +
                        "time long," +
                        "title text," +
                        "tariff text" +
                        ");"
        )

    }


    /**
     * Any increase of version drops raspline and recreates it empty, so every stored row is lost
     * on upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d(LOG_TAG, "--- onUpgrade database ---")
        db.execSQL("drop table if exists raspline;")
        onCreate(db)
    }

    companion object {
        /**
         * Passed to SQLiteOpenHelper; raising it triggers onUpgrade on existing installs.
         */
        internal val version: Int = 4
    }

}
