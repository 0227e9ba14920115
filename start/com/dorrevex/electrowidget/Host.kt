/*
 * Used by the start and the tests. settle loops until nothing is left to run, handing started
 * services and the update job to fresh service instances one at a time. pick and tap act on views
 * the way touches do.
 */
package com.dorrevex.electrowidget

import android.app.Activity
import android.app.Service
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ListView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays Android's and the user's part for the app under Robolectric, where started services are
 * only recorded and enqueued jobs only wait in JobScheduler.
 */
object Host {
    /** Delivers broadcasts and runs each service started and each job enqueued until none is left. */
    fun settle() {
        val app = RuntimeEnvironment.getApplication()
        val jobs = app.getSystemService(JobScheduler::class.java)
        while (true) {
            // Idling delivers broadcasts and posted work, which may start more services or jobs.
            // The loop ends only when a pass finds neither.
            shadowOf(Looper.getMainLooper()).idle()
            // Taking the next started service removes it from Robolectric's record, so each
            // started service runs once.
            val started = shadowOf(app).nextStartedService
            if (started != null) {
                val service = Robolectric.buildService(Class.forName(started.component!!.className) as Class<Service>, started).create().get()
                // getDeclaredMethod finds onHandleIntent only where the service's own class
                // declares it, and setAccessible lets the call through the method's restricted
                // access.
                service.javaClass.getDeclaredMethod("onHandleIntent", Intent::class.java)
                        .apply { isAccessible = true }.invoke(service, started)
            } else if (jobs.getPendingJob(ElectroUpdateService.SERVICE_JOB_ID) != null) {
                // The job is cancelled before it runs, so the next pass does not run it again.
                jobs.cancel(ElectroUpdateService.SERVICE_JOB_ID)
                // Robolectric's JobScheduler keeps no work item: the job gets the service's own intent.
                Robolectric.buildService(ElectroUpdateService::class.java).create().get()
                        .onHandleWork(Intent(app, ElectroUpdateService::class.java))
            } else return
        }
    }

    /** Picks the dropdown item shown as text, as a tap on it does. */
    fun pick(field: AutoCompleteTextView, text: String) {
        // Passing false keeps the text change from filtering the list and opening the dropdown.
        field.setText(text, false)
        val adapter = field.adapter
        // Throws if no item reads exactly as the text.
        val position = (0 until adapter.count).first { adapter.getItem(it).toString() == text }
        // A throwaway list holding the same adapter stands in for the popup, so the listener's
        // parent can give the item at the position.
        val list = ListView(field.context).apply { this.adapter = adapter }
        field.onItemClickListener.onItemClick(list, field, position, position.toLong())
    }

    /** Taps the one view that shows the text, as the user does. */
    fun tap(activity: Activity, text: String) {
        val found = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
        // Matching is a case-insensitive substring of each view's text, and single() throws unless
        // exactly one view matches.
        found.single().performClick()
    }
}
