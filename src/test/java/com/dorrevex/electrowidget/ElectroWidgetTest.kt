/*
 * Checks the widget provider's drawing, minute alarm, direction switching and cleanup through
 * Robolectric's AppWidgetManager and AlarmManager shadows. Each test places a fresh widget and
 * reads the texts of its latest RemoteViews through shown. minute moves time on by firing the next
 * scheduled alarm. The location comes from a GPS last-known fix set on LocationManager, which the
 * stub fused client reads.
 */
package com.dorrevex.electrowidget

import android.Manifest
import android.app.AlarmManager
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ElectroWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val awm = shadowOf(AppWidgetManager.getInstance(app))
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val sp = app.getSharedPreferences(WIDGET_PREF, Context.MODE_PRIVATE)
    private val id = placeWidget()

    /**
     * Renders the widget's latest views, so it sees only what the last redraw put there.
     */
    private fun shown(view: Int, widget: Int = id) = awm.getViewFor(widget).findViewById<TextView>(view).text.toString()

    private fun minute() {
        // Fires whatever alarm is due next, which these tests take to be the widget's minute
        // alarm, then runs the redraw it posts.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** From Москва Курская to Подольск, with the device's location at lat, lon. */
    private fun configureWithDeviceAt(lat: Double, lon: Double) {
        sp.edit().putString(WIDGET_FROM_NAME + id, "Курская").putString(WIDGET_TO_NAME + id, "Подольск")
                .putString(WIDGET_FROM_COORD + id, "55.758,37.661").putString(WIDGET_TO_COORD + id, "55.431,37.546")
                .putBoolean(WIDGET_COORD + id, true).commit()
        // Here GPS is the only provider given a fix, so it is the newest fix the stub client
        // returns.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon })
        minute()
    }

    @Test
    fun placingWidgetDrawsItAndQueuesTheTimetableUpdate() {
        // Placing the widget draws it at once, forward, and enqueues exactly one update job.
        assertEquals("ТУДА", shown(R.id.direction))
        val jobs = app.getSystemService(JobScheduler::class.java).allPendingJobs
        assertEquals(ElectroUpdateService.SERVICE_JOB_ID, jobs.single().id)
    }

    @Test
    fun tappingDirectionSwapsStationsAndHoldsForFiveRefreshes() {
        // 55.75, 37.66 lies next to Курская at 55.758, 37.661, so the widget starts forward.
        configureWithDeviceAt(55.75, 37.66)
        assertEquals("ТУДА", shown(R.id.direction))
        // The click swaps the header and the destination. The reversed direction then holds
        // through four more minutes and returns to ТУДА on the fifth.
        awm.getViewFor(id).findViewById<TextView>(R.id.direction).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Подольск", "Курская", "ОБРАТНО"), listOf(shown(R.id.header), shown(R.id.destination), shown(R.id.direction)))
        repeat(4) {
            minute()
            assertEquals("ОБРАТНО", shown(R.id.direction))
        }
        minute()
        assertEquals("ТУДА", shown(R.id.direction))
    }

    @Test
    fun nearerToTheDestinationTheWidgetTurnsBack() {
        // 55.43, 37.55 lies beside Подольск at 55.431, 37.546, nearer the destination than the
        // origin, so the widget turns back with Подольск as its header.
        configureWithDeviceAt(55.43, 37.55)
        minute()
        assertEquals("ОБРАТНО", shown(R.id.direction))
        assertEquals("Подольск", shown(R.id.header))
    }

    @Test
    fun minuteAlarmRedrawsEveryPlacedWidget() {
        val second = awm.createWidget(ElectroWidget::class.java, R.layout.widget)
        // One tick redraws both widgets, each from its own keys.
        sp.edit().putString(WIDGET_FROM_NAME + id, "Курская").putString(WIDGET_FROM_NAME + second, "Подольск").commit()
        minute()
        assertEquals("Курская", shown(R.id.header))
        assertEquals("Подольск", shown(R.id.header, second))
    }

    @Test
    fun deletingRemovesSettingsAndDisablingCancelsTheAlarm() {
        sp.edit().putString(WIDGET_CITY + id, "Москва").putString(WIDGET_FROM + id, "1").putString(WIDGET_TO_NAME + id, "Подольск")
                .putFloat(WIDGET_TSIZE + id, 14f).putString(WIDGET_TEXT + id, "a\nb").commit()
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, ElectroWidget::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        // Each per-widget key ends with an underscore and the id, so this check finds any setting
        // of the deleted widget that was left behind.
        assertTrue(sp.all.keys.none { it.endsWith("_$id") })
        // Deleting one widget keeps the alarm; only the disabled broadcast, sent when the last
        // widget goes, cancels it.
        assertEquals(1, alarms.scheduledAlarms.size)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, ElectroWidget::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
