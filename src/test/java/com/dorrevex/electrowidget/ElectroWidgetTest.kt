package com.dorrevex.electrowidget

import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ElectroWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val awm = shadowOf(AppWidgetManager.getInstance(app))

    @Test
    fun placingWidgetDrawsItAndQueuesTheTimetableUpdate() {
        val id = placeWidget()
        assertEquals("ТУДА", awm.getViewFor(id).findViewById<TextView>(R.id.direction).text.toString())
        val jobs = app.getSystemService(JobScheduler::class.java).allPendingJobs
        assertEquals(ElectroUpdateService.SERVICE_JOB_ID, jobs.single().id)
    }
}
