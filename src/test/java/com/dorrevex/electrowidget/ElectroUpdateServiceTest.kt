/*
 * Runs the timetable update service directly against a FakeRasp that holds trains from A to B and
 * back, with the widget configured for those stations. One test checks what an update stores; the
 * other counts the trip requests made by plain and forced updates.
 */
package com.dorrevex.electrowidget

import android.content.Intent
import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ElectroUpdateServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgetId = placeWidget()
    /**
     * FakeRasp matches on the path alone, so any query the service adds does not affect the
     * answer.
     */
    private val trips = mapOf(
            "/export/suburban/trip/A/B/" to segment("08:00") + segment("09:00"),
            "/export/suburban/trip/B/A/" to segment("10:00"))
    private val service = Robolectric.buildService(ElectroUpdateService::class.java).create().get()

    private fun segment(time: String) =
            "<segment departure=\"2026-12-15 $time\" arrival=\"2026-12-15 $time\" title_short=\"A — B\" stops=\"везде\" tariff=\"50\"/>\n"

    @Before
    fun configure() {
        app.getSharedPreferences(WIDGET_PREF, 0).edit()
                .putString(WIDGET_FROM + widgetId, "A").putString(WIDGET_TO + widgetId, "B").commit()
    }

    @Test
    fun updateStoresBothDirectionsAndTheSaveEntry() = FakeRasp(trips).use {
        service.onHandleWork(Intent())
        val save = PreferenceManager.getDefaultSharedPreferences(app).getString(WIDGET_SAVE + widgetId, null)!!
        val rasp = Rasp(widgetId, DBHelper(app)).apply { load(save, widgetId) }
        assertEquals(2, rasp.lines.size)
        assertEquals(1, rasp.lines_rev.size)
    }

    @Test
    fun onlyForcedUpdateRefetchesAFreshTimetable() = FakeRasp(trips).use { server ->
        service.onHandleWork(Intent())
        // The first update fetches both directions, two requests. The second update, unforced,
        // fetches nothing, and the forced one fetches both again, for four in all.
        service.onHandleWork(Intent())
        assertEquals(2, server.requests.size)
        service.onHandleWork(Intent().putExtra(ElectroUpdateService.FORCE_UPDATE, ElectroUpdateService.FORCE_UPDATE))
        assertEquals(4, server.requests.size)
    }
}
