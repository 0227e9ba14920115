/*
 * Checks the rows that the widget's list factory builds from a stored timetable, and the save and
 * load of that timetable. Lines are added to a Rasp for widget 7 at minute offsets from now. rows
 * stores the save string where the update service keeps it and asks ElService for a factory as the
 * list does, then renders each row to text.
 */
package com.dorrevex.electrowidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.widget.FrameLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ElFactoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgetId = 7
    /**
     * Rounded down to a whole minute, so 12:34:56.789 becomes 12:34:00.000 and every offset lands
     * on a minute that matches its HH:mm.
     */
    private val now = System.currentTimeMillis() / 60000 * 60000
    private val rasp = Rasp(widgetId, DBHelper(app))

    private fun at(minutes: Int) = Date(now + minutes * 60000L)

    /**
     * getNewLine(true) adds to lines and getNewLine(false) adds to lines_rev, as the load test
     * shows. Each train runs 30 minutes, so time is 30.
     */
    private fun line(direction: Boolean, minutes: Int, from: String, to: String, stops: String = "") =
            rasp.getNewLine(direction).also {
                it.start = at(minutes); it.finish = at(minutes + 30); it.time = 30
                it.from = from; it.to = to; it.stops = stops; it.title = "$from — $to"
            }

    /** Stores the timetable as the update service does and reads the rows as the widget's list does. */
    private fun rows(direction: Boolean): List<String> {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(WIDGET_SAVE + widgetId, rasp.save()).commit()
        val factory = Robolectric.buildService(ElService::class.java).create().get().onGetViewFactory(Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(ElectroWidget.REVERSE, direction))
        factory.onCreate()
        factory.onDataSetChanged()
        // Each row's RemoteViews is inflated into a throwaway parent and read as a TextView.
        return (0 until factory.count).map { (factory.getViewAt(it).apply(app, FrameLayout(app)) as TextView).text.toString() }
    }

    private fun hhmm(minutes: Int) = SimpleDateFormat("HH:mm").format(at(minutes))

    @Test
    fun listsLaterDeparturesToTheirTerminusWithStopsAndMinutes() {
        // With stops and times both on, a row shows the stops after the terminus and the minutes
        // in brackets.
        app.getSharedPreferences(WIDGET_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(WIDGET_STOPS + widgetId, true).putBoolean(WIDGET_TIMES + widgetId, true).commit()
        // The trains 120 and 10 minutes ago are left out, and the return line belongs only to the
        // reversed list, so only the trains at 20 and 50 minutes remain.
        line(true, -120, "A", "B")
        line(true, -10, "A", "B")
        line(true, 20, "A", "B", " (кроме X)")
        line(true, 50, "A", "C")
        line(false, 30, "B", "A")
        assertEquals(listOf("${hhmm(20)} →B (кроме X) [30]", "${hhmm(50)} →C [30]"), rows(direction = true))
    }

    @Test
    fun reversedListShowsReturnLinesFromTheirOrigins() {
        line(true, 20, "A", "B")
        // No stops or times flag is set here, so rows show only the time and the origin. The train
        // an hour ago is left out.
        line(false, -60, "D", "A")
        line(false, 20, "D", "A")
        line(false, 40, "E", "A")
        assertEquals(listOf("${hhmm(20)} ←D", "${hhmm(40)} ←E"), rows(direction = false))
    }

    @Test
    fun savedTimetableLoadsBackAndASecondSaveReplacesIt() {
        rasp.title = "T"
        line(true, 20, "A", "B")
        line(true, 40, "A", "C")
        line(false, 30, "B", "A")
        val loaded = Rasp(widgetId, DBHelper(app)).apply { load(rasp.save(), widgetId) }
        assertEquals("T", loaded.title)
        assertEquals(listOf("B", "C"), loaded.lines.map { it.to })
        assertEquals(listOf("A — B", "A — C"), loaded.lines.map { it.title })
        assertEquals(listOf(at(20), at(40)), loaded.lines.map { it.start })
        assertEquals(listOf("B"), loaded.lines_rev.map { it.from })
        // After clean(), a second save must replace the first: the old return line and the title
        // do not come back on load.
        rasp.clean()
        rasp.title = ""
        line(true, 60, "X", "Y")
        val again = Rasp(widgetId, DBHelper(app)).apply { load(rasp.save(), widgetId) }
        assertEquals(listOf("Y"), again.lines.map { it.to })
        assertTrue(again.lines_rev.isEmpty())
        assertEquals("", again.title)
    }
}
