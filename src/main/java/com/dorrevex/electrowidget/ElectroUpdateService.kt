/*
 * Refreshes the train timetable shown by each ElectroWidget instance as background work queued
 * through JobIntentService. onHandleWork hands each intent to onHandleIntent, which checks
 * connectivity and, per widget id, decides whether to reload. reload reads the widget's two
 * stations from "widget_pref", fetches and parses the timetable in both directions with loadRasp,
 * and keeps the result in allRasp. SaveRasp then writes every cached timetable to the default
 * preferences and to ElectroWidget.raspList, after which a broadcast tells the widget to redraw.
 */
package com.dorrevex.electrowidget

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.support.v4.app.JobIntentService
import android.text.format.Time
import android.util.Log

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TreeMap

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class ElectroUpdateService : JobIntentService() {

    /**
     * Runs on JobIntentService's background thread, so the network calls further down do not block
     * the UI thread.
     */
    public override fun onHandleWork(intent: Intent) {
        Log.d("ELWLOGS", "ELECTROUPDATE onHandleWork " + intent + " " + intent.extras)
        onHandleIntent(intent)
    }
    private val NOTIFICATION = 111

    /**
     * Timetables already fetched, keyed by widget id; an entry's updateTime decides whether it is
     * stale.
     */
    var allRasp = TreeMap<Int, Rasp>()

    private var mNM: NotificationManager? = null
    private var dbHelper: DBHelper


    companion object {
        private const val LOG = "de.vogella.android.widget.example"

        // идентификатор задачи
        internal val SERVICE_JOB_ID = 50
        /**
         * Every request uses the same SERVICE_JOB_ID, as JobIntentService expects for one service
         * class, so the work is queued and later delivered to onHandleWork.
         */
        fun enqueueWork(context: Context, work: Intent) {

            Log.d("ELWLOGS", "ELECTROUPDATE enqueueWork")
            // запускаем команду
            JobIntentService.enqueueWork(context, ElectroUpdateService::class.java, SERVICE_JOB_ID, work)
        }

        //команды для сервиса
        var FORCE_UPDATE = "force_update"
    }

    init {
        Log.d("ELWLOGS", "ElectroUpdateService constructor")
        // Every Rasp built in reload is given this helper.
        dbHelper = DBHelper(this)
    }

    fun onHandleIntent(intent: Intent) {
        Log.d("ELWLOGS", "ELECTROUPDATE onHandleIntent")

        val gm = AppWidgetManager
                .getInstance(applicationContext)
        // Only the exact string "force_update" under the FORCE_UPDATE key forces a reload; a
        // missing extra leaves do_reload false.
        val force_reload = intent.getStringExtra(FORCE_UPDATE)
        var do_reload = false

        // The value FORCE_UPDATE, which every sender puts, skips the age check.
        if (force_reload != null && force_reload == FORCE_UPDATE) {
            Log.d("ELWLOGS", "ELECTROUPDATE force reload ")
            do_reload = true
        }

        // Get all ids
        val ids = gm.getAppWidgetIds(ComponentName(applicationContext, ElectroWidget::class.java))
        Log.w("ELWLOGS", "Widgets count: $ids ${ids.size}")

        val widgetPref = getSharedPreferences("widget_pref", Context.MODE_MULTI_PROCESS)
        val now_time = Time()
        now_time.setToNow()

        val cv: ConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cv.getActiveNetworkInfo()
        // A null active network counts as offline, and offline means no widget is touched in this
        // pass.
        val isConnected = if (activeNetwork != null) activeNetwork.isConnected and activeNetwork.isAvailable else false

        for (i in ids) {
            Log.w("ELWLOGS", "ELECTROUPDATE update $i")
            if (isConnected) {
                val loaded_rasp: Rasp? = allRasp[i]

                // A widget with no cached timetable, or any widget when forced, is always
                // reloaded. Otherwise the cutoff is 6 × 3600 × 1000 = 21,600,000 ms after
                // updateTime.
                if (loaded_rasp != null && !do_reload) {
                    // reload once the timetable is older than 6 hours
                    if (loaded_rasp.updateTime.toMillis(true) + (6 * 3600) * 1000 < now_time.toMillis(true)) {
                        Log.w("ELWLOGS", "ELECTROUPDATE reload timeout $i")
                        reload(this, widgetPref, i)
                    }
                } else {
                    Log.w("ELWLOGS", "ELECTROUPDATE reload initial $i")
                    reload(this, widgetPref, i)
                }
            }
        }
    }

    /**
     * Loads today's timetable for the widget in both directions, stores it and notifies the widget.
     */
    fun reload(context: Context, sp: SharedPreferences, widgetID: Int) {
        Log.d("ELWLOGS", "ELECTROUPDATE reload $widgetID")
        val now_time = Time()
        now_time.setToNow()
        val sdate = now_time.format("%Y-%m-%d")

        // An empty station string makes reload return without fetching or broadcasting.
        val from = sp.getString("widget_from_" + widgetID, "")
        val to = sp.getString("widget_to_" + widgetID, "")

        Log.d("ELWLOGS", "ELECTROUPDATE reload from $from to $to")
        if (from!!.length != 0 && to!!.length != 0) {
            // Both directions go into this single Rasp; the boolean passed to loadRasp is handed
            // to getNewLine to tell them apart.
            val lrasp = Rasp(widgetID, dbHelper)
            lrasp.updateTime = now_time
            loadRasp(from, to, sdate, lrasp, true)
            loadRasp(to, from, sdate, lrasp, false)

            // A fetch that yields no lines keeps the earlier cached timetable, if any. SaveRasp
            // and the broadcast still run.
            if (lrasp.lines.size > 0) allRasp.put(widgetID, lrasp)

            SaveRasp()
            sendBroadcast(Intent(applicationContext, ElectroWidget::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID))
            Log.d("ELWLOGS", "ELECTROUPDATE finished loading $lrasp ")
        }

       }

    internal fun SaveRasp() {
        val edit = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()

        Log.d("ELWLOGS", "ELAPP save $allRasp")
        for ((widgetID, lrasp) in allRasp) {
            // Each timetable is serialised under "widget_save_" plus its widget id, e.g.
            // "widget_save_7".
            edit.putString("widget_save_$widgetID", lrasp.save())
            ElectroWidget.raspList[widgetID] = lrasp
        }
        edit.apply()
    }


    internal fun loadRasp(from: String, to: String, sdate: String, lrasp: Rasp, direction: Boolean) {
        // The two station values become path segments and sdate, in year-month-day form, the date
        // query parameter.
        val url = raspHost("mobile.rasp.yandex.net") + "/export/suburban/trip/${from}/${to}/?date=${sdate}&tomorrow_upto=12&uuid=YOUR_RASP_UUID"
        Log.d("ELWLOGS", "ELECTROUPDATE request url = $url")

        var ins: InputStream? = null
        try {
            val url_f = URL(url)
            val cl = url_f.openConnection()
            // Sets a 10,000 ms connect timeout.
            cl.setConnectTimeout(10000)
            cl.connect()
            ins = cl.getInputStream()

            val stream = BufferedInputStream(ins)
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()
            Log.d("ELWLOGS", "service parse begin")
            // A null encoding lets the parser detect it from the stream.
            parser.setInput(stream, null)
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Each "segment" start tag adds one timetable line; every other tag is
                    // skipped.
                    if (parser.name == "segment") {
                        val rline = lrasp.getNewLine(direction)
                        val dformat = SimpleDateFormat("yyyy-MM-dd HH:mm")

                        try {
                            rline.start = dformat.parse(parser.getAttributeValue(null, "departure"))
                            rline.finish = dformat.parse(parser.getAttributeValue(null, "arrival"))
                            // Duration in whole minutes. For example, departure 08:15 and arrival
                            // 09:05 give 3,000,000 ms / 60,000 = 50; abs makes the order
                            // irrelevant.
                            rline.time = Math.abs(rline.start!!.time - rline.finish!!.time) / (60 * 1000)
                        } catch (pe: ParseException) {
                            // If a date fails to parse, the rest of this line's fields are still
                            // filled in.
                            Log.d("ELWLOGS", "parse date exc: " + pe.message)
                        }

                        rline.title = parser.getAttributeValue(null, "title_short")
                        // A title "A — B" gives from "A" and to "B". Without the separator, to is
                        // left as it was.
                        val splt = rline.title!!.split(" — ")
                        rline.from = splt[0]
                        if (splt.size > 1) rline.to = splt[1]

                        rline.tariff = parser.getAttributeValue(null, "tariff")

                        rline.stops = parser.getAttributeValue(null, "stops")
                        // That literal value becomes an empty suffix; any other value, such as
                        // "x", becomes " (x)".
                        if (rline.stops == "везде") rline.stops = ""
                        else rline.stops = " (" + rline.stops + ")"
                    }
                }
                eventType = parser.next()
            }
        } catch (e: XmlPullParserException) {
            Log.d("ELWLOGS", "service exception " + e.message)
        } catch (e: IOException) {
            Log.d("ELWLOGS", "exception " + e.message)
        } finally {
            // Closes the connection stream even after a parse or I/O error has been logged.
            ins?.close()
        }
    }
}
