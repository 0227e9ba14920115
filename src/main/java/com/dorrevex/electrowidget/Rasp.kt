/*
 * Keeps one widget's train timetable as two lists of runs, one per travel direction, and saves
 * them to the raspline table and loads them back. save returns a pipe-separated string holding
 * only the title and update time, and writes both lists to the database as a side effect. load
 * parses such a string, then reads both lists back for the given widget id. Rows carry a direction
 * flag: 1 for lines and 0 for lines_rev.
 */
package com.dorrevex.electrowidget

import android.content.ContentValues
import android.text.format.Time
import android.util.Log

import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class Rasp : Serializable {
    var title: String
    var stationFrom: String
    var stationTo: String
    /**
     * True makes getActiveLines return lines; false makes it return lines_rev.
     */
    var direction: Boolean = true
    /**
     * Not written by Java serialization, so a deserialized instance holds no Time here until one
     * is set.
     */
    @Transient
    lateinit var updateTime: Time

    /**
     * The start and finish columns are written and parsed with this one pattern, so save and load
     * must keep sharing it.
     */
    val sdf = SimpleDateFormat("yyyyMMddHHmmss")  // Параметр "m" (minute in hour) должен быть маленьким!!!

    @Transient
    var dbHelper: DBHelper

    var widget: Int
    var manual_select_count = 0

    lateinit var lines: ArrayList<RaspLine>
    lateinit var lines_rev: ArrayList<RaspLine>

    constructor(widget: Int, dbHelper: DBHelper) {
        stationFrom = ""
        stationTo = ""
        title = "unknown"
        lines = ArrayList()
        lines_rev = ArrayList()
        updateTime = Time()
        this.dbHelper = dbHelper
        this.widget = widget
        Log.d("ELWLOGS", "constructor")
    }

    fun getActiveLines() : ArrayList<RaspLine> {
		if (direction)
			return lines
		else
			return lines_rev
    }

    /**
     * For title "A" the result is "title=A|updateTime=" followed by updateTime's RFC 2445 text.
     */
    fun save(): String {
        var output = ""
        output += "title=" + title
        output += "|updateTime=" + updateTime.format2445()

        savelines(lines, true)
        savelines(lines_rev, false)

        return output
    }

    /**
     * Removes this widget's rows for one direction, then inserts the list again inside one
     * transaction, so the table mirrors the list.
     */
    internal fun savelines(ilines: ArrayList<RaspLine>, idirection: Boolean) {
        val m_db = dbHelper.getWritableDatabase()

        m_db.beginTransaction()
        m_db.execSQL("delete from raspline" +
                " where widget = " + widget + " and direction = " + if (idirection) 1 else 0)
        for (line in ilines) {
            if (line == null)
                continue

            val cv = ContentValues()
            cv.put("start", sdf.format(line.start))
            cv.put("finish", sdf.format(line.finish))
            cv.put("statfrom", line.from)
            cv.put("statto", line.to)
            cv.put("stops", line.stops)
            cv.put("time", line.time)
            // The flag comes from the idirection argument, not from the line's own direction
            // field.
            cv.put("direction", if (idirection) 1 else 0)
            cv.put("title", line.title)
            cv.put("widget", widget)

            m_db.insert("raspline", null, cv)
        }
        m_db.setTransactionSuccessful()
        m_db.endTransaction()
    }

    fun load(line: String, widgetid: Int) {
        // Set first because loadlines filters rows by widget.
        widget = widgetid

        // Pairs are split on '|' and then at the first '='; unknown keys are ignored.
        for(tokpair in line.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
            Log.d("ELWLOGS", "Rasp self load rasp $widget $tokpair")
            // The limit of 2 keeps any later '=' inside the value.
            val token = tokpair.split("=".toRegex(), 2).toTypedArray()
            when {
                token[0] == "title" -> title = token[1]
                token[0] == "updateTime" -> try {
                    updateTime.parse(token[1])
                } catch (e: Exception) {
                    Log.d("ELWLOGS", "parse date exc: " + e.message)
                }

            }

        }
        // Rows are appended to the existing lists, so call clean first to avoid duplicate lines.
        loadlines(lines, true)
        loadlines(lines_rev, false)
    }

    internal fun loadlines(ilines: ArrayList<RaspLine>, idirection: Boolean) {
        val m_db = dbHelper.getReadableDatabase()
        if (m_db.isOpen()) {
            // Rows come back ordered by the id column.
            val cursor = m_db.query("raspline", null, "widget = " + widget + " and direction = " + if (idirection) 1 else 0,
                    null, null, null, "id")

            Log.d("ELWLOGS", "Loaded " + (if (idirection) 1 else 0) + " from database " + cursor.count)

            if (cursor.moveToFirst()) {
                do {
                    val line = RaspLine()
                    // If start fails to parse, finish is not attempted; both stay null while the
                    // other fields are still read.
                    try {
                        val startCursor = cursor.getString(cursor.getColumnIndex("start"))
                        line.start = sdf.parse(startCursor)
                        val finishCursor = cursor.getString(cursor.getColumnIndex("finish"))
                        line.finish = sdf.parse(finishCursor)
                    } catch (e: ParseException) {
                        Log.d("ELWLOGS", "parse date exc: " + e.message)
                    }

                    line.from = cursor.getString(cursor.getColumnIndex("statfrom"))
                    line.to = cursor.getString(cursor.getColumnIndex("statto"))
                    line.title = cursor.getString(cursor.getColumnIndex("title"))
                    line.stops = cursor.getString(cursor.getColumnIndex("stops"))
                    // The column is read as an Int and then widened to Long.
                    line.time = cursor.getInt(cursor.getColumnIndex("time")).toLong()
                    line.direction = cursor.getInt(cursor.getColumnIndex("direction")) == 1

                    ilines.add(line)
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        m_db.close()
    }

    /**
     * This overload always adds to the forward list.
     */
    fun getNewLine(): RaspLine {
        val line = RaspLine()
        lines.add(line)
        return line
    }

	fun getNewLine(direction: Boolean): RaspLine {
		val line = RaspLine()
		if (direction)
			lines.add(line)
		else
			lines_rev.add(line)
		return line
	}
	
    /**
     * Clears memory only; the database rows stay until the next save.
     */
    fun clean() {
        lines.clear()
        lines_rev.clear()
    }

	/**
	 * Because this is an inner class, each line holds a reference to its Rasp, so serializing a
	 * line also serializes the Rasp.
	 */
	inner class RaspLine : Serializable {
		var start: Date? = null
		var finish: Date? = null
		var time: Long = 0
		var from: String? = null
		var to: String? = null
		var title: String? = null
		var stops: String? = null
		var tariff: String? = null
		var direction: Boolean? = null
	}

}
