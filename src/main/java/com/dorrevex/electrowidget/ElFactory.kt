/*
 * Supplies the rows of a widget's scrolling timetable list. The constructor reads the widget id
 * and direction from the intent and the display settings from the widget_pref preferences.
 * onCreate must run before getCount or onDataSetChanged, because data is null until then. Each
 * onDataSetChanged call reloads the schedule through Rasp and DBHelper and rebuilds data as
 * formatted departure strings, and getViewAt turns one string into a line layout using the stored
 * text colour and size.
 */
package com.dorrevex.electrowidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.preference.PreferenceManager
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import java.sql.Date
import java.text.SimpleDateFormat

class ElFactory(context: Context, intent: Intent) : RemoteViewsService.RemoteViewsFactory {
    internal var data: ArrayList<String>? = null
    internal var widgetID: Int
    internal var context: Context
    internal var direction: Boolean = true
    internal var sdf: SimpleDateFormat
    internal var from: String? = null
    internal var to: String? = null
    internal var textcolor: Int
    internal var textsize: Float
    internal var showstops: Boolean = false
    internal var showtimes: Boolean = false

    init {
        this.context = context
        widgetID = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        Log.d(LOG_TAG, "reload factory for " + widgetID)
        // Defaults to true when the intent carries no REVERSE extra.
        direction = intent.getBooleanExtra(ElectroWidget.REVERSE, direction)
        Log.d(LOG_TAG, "reload factory " + intent.getSerializableExtra(ElectroWidget.RASPLIST))
        sdf = SimpleDateFormat("HH:mm")


        var widgetsp = context.getSharedPreferences(
                WIDGET_PREF, Context.MODE_MULTI_PROCESS
        )
        from = widgetsp.getString(WIDGET_FROM + widgetID, "")
        to = widgetsp.getString(WIDGET_TO + widgetID, "")
        textcolor = widgetsp.getInt(WIDGET_TCOLOR + widgetID, Color.WHITE)
        textsize = widgetsp.getFloat(WIDGET_TSIZE + widgetID, -1f)
        showstops = widgetsp.getBoolean(WIDGET_STOPS + widgetID, false)
        showtimes = widgetsp.getBoolean(WIDGET_TIMES + widgetID, false)

    }

    override fun onCreate() {
        data = ArrayList()
    }

    override fun getCount(): Int {
        return data!!.size
    }

    override fun getViewAt(position: Int): RemoteViews {


        var rview: RemoteViews = RemoteViews(context.packageName, R.layout.line)

        // A position past the end yields a row with no text set, though it is still coloured and
        // sized.
        if (data != null && data!!.size > position) {
            rview.setTextViewText(R.id.time, data!![position])
        }

        rview.setTextColor(R.id.time, textcolor)
        rview.setFloat(R.id.time,"setTextSize",textsize)

        return rview
    }

    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun onDataSetChanged() {
        Log.d(LOG_TAG, "dataset changed start")

        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        var mDBH: DBHelper = DBHelper(context)
        var rasp: Rasp = Rasp(widgetID, mDBH)
        rasp.direction = direction
        // The saved schedule string comes from the default preferences under WIDGET_SAVE plus the
        // widget id, and is empty when absent.
        rasp.load(sp.getString(WIDGET_SAVE + widgetID, "")!!, widgetID)
        var activelines: ArrayList<Rasp.RaspLine> = rasp.getActiveLines()
        Log.d(LOG_TAG, "dataset " + direction + " changed " + rasp.direction + " " + activelines.size)

        // With no active lines the previous rows stay as they are, because data is cleared only
        // after this check.
        if (activelines.size < 1) return

        var widgetsp = context.getSharedPreferences(
                WIDGET_PREF, Context.MODE_MULTI_PROCESS
        )

        // When direction is false, the stored from and to names are swapped.
        from = widgetsp.getString(if (direction) WIDGET_FROM + widgetID else WIDGET_TO + widgetID, "")
        to = widgetsp.getString(if (direction) WIDGET_TO + widgetID else WIDGET_FROM + widgetID, "")
        textcolor = widgetsp.getInt(WIDGET_TCOLOR + widgetID, Color.WHITE)
        textsize = widgetsp.getFloat(WIDGET_TSIZE + widgetID, -1f)
        showstops = widgetsp.getBoolean(WIDGET_STOPS + widgetID, false)
        showtimes = widgetsp.getBoolean(WIDGET_TIMES + widgetID, false)

        var ct: Long = System.currentTimeMillis()
        var dt: Date = Date(ct)

        var skipfrom: Boolean = true
        data!!.clear()
        var s : String = ""





        Log.d(LOG_TAG, "dataset changed 1 " + activelines.size + " = ")

        // skipfrom becomes false only when there are more than two lines and some element from
        // index 2 on has a from value unlike element 1, e.g. froms x, A, A, B; with identical
        // froms or fewer than three lines it stays true.
        if (activelines.size >2) {
            var mainfrom: String? = activelines[1].from
            for (i in 2 until activelines.size) {
                if (!activelines[i].from.equals(mainfrom)) {
                    skipfrom = false
                }
            }
        }

        // Element 0 is never listed, and only lines whose start is later than now become rows.
        for (i in 1  until  activelines.size) {
            if (activelines[i].start!!.after(dt)) {
                // Differing origins show the origin after a left arrow; otherwise the destination
                // follows a right arrow, e.g. 08:15 →Center.
                if (!skipfrom) s = sdf.format(activelines[i].start) + " ←"+ activelines[i].from
                   else s = sdf.format(activelines[i].start) + " →"+ activelines[i].to
                if (showstops) s += activelines[i].stops
                // Stops are appended with no separator, and the travel time goes in brackets, e.g.
                // 08:15 →Center [42].
                if (showtimes) s += " [${activelines[i].time}]"
                data!!.add(s)
            }

        }


    }

    override fun onDestroy() {
    }
}
