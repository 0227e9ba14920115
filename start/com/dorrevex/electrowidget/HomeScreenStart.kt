/*
 * Runs the whole app once as a user would and prints the result, as a single Robolectric test
 * driven by the city, from and to system properties. Each Host.settle runs the fetches the step
 * before it started: the city list on opening, the stations after the city pick, and the timetable
 * update and redraw after OK. The output is the widget's four texts, then one line for each list
 * row.
 */
package com.dorrevex.electrowidget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.SystemClock
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric is the phone and the launcher. It places one widget, opens its configure
 * screen, picks the city and stations given as system properties, taps OK, and prints what the
 * widget then shows. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreenStart {
    @Test
    fun start() {
        // Sets Robolectric's clock to the host's real time, so the app reads the current time and
        // the trains shown are the ones due now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(ElectroWidget::class.java, R.layout.widget)
        val config = Robolectric.buildActivity(ConfigActivity::class.java,
                Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        Host.settle()
        // Each property must match a dropdown item exactly, a city name or title/direction, or
        // pick throws.
        Host.pick(config.findViewById(R.id.city), System.getProperty("city"))
        Host.settle()
        Host.pick(config.findViewById(R.id.from), System.getProperty("from"))
        Host.pick(config.findViewById(R.id.to), System.getProperty("to"))
        Host.tap(config, "OK")
        Host.settle()

        val widget = widgets.getViewFor(id)
        for (field in listOf(R.id.header, R.id.destination, R.id.direction, R.id.ldTime)) {
            println(widget.findViewById<TextView>(field).text)
        }
        // The launcher's list asks ElService for the rows with the intent that setList gives it.
        val list = Intent(app, ElService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(ElectroWidget.REVERSE, ElectroWidget.raspList[id]?.direction)
        val rows = Robolectric.buildService(ElService::class.java).create().get().onGetViewFactory(list)
        rows.onCreate()
        rows.onDataSetChanged()
        for (i in 0 until rows.count) println((rows.getViewAt(i).apply(app, FrameLayout(app)) as TextView).text)
    }
}
