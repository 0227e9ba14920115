/*
 * Drives a home-screen widget that shows a route between two saved places and decides which end is
 * the header, either from the device's last known location or from a user tap. Lifecycle callbacks
 * schedule a repeating broadcast back to this provider about once a minute and queue
 * ElectroUpdateService work. Every broadcast ends in updateAllWidgets, which refreshes the
 * location and calls updateWidget for each widget ID. updateWidget takes a cached Rasp (or builds
 * one), picks its direction and pushes a RemoteViews with tap targets and an ElService-backed
 * list.
 */
package com.dorrevex.electrowidget

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.util.Log
import android.widget.RemoteViews

import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import java.io.Serializable
import java.util.Arrays

class ElectroWidget : AppWidgetProvider() {
    /**
     * Shared by all provider instances, because the system creates a new AppWidgetProvider for
     * each broadcast. REVERSE is both the extra key whose value is the widget ID to flip and the
     * key for the direction passed to ElService.
     */
    companion object {
        val REVERSE = "REVERSE"
        val RASPLIST = "RASPLIST"
        /**
         * Per-widget Rasp cache keyed by widget ID and filled lazily by updateWidget. A cached
         * entry keeps its direction and manual_select_count between minute ticks while the process
         * lives.
         */
        var raspList = hashMapOf<Int, Rasp>()
        /**
         * Last fix delivered by updateLocation's success callback. It stays null until a non-null
         * fix arrives, and while it is null the distance-based direction choice is skipped.
         */
        var location : Location? = null
    }

    /**
     * Must be assigned before updateWidget builds a new Rasp. onUpdate and updateAllWidgets both
     * set it first, because a fresh provider instance starts with it unset.
     */
    lateinit var dbHelper: DBHelper

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("ELWLOGS", "onUpdate $appWidgetIds")
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(context, ElectroWidget::class.java)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
        // Uses request code 0 and no action, so it matches the PendingIntent built in onEnabled
        // and onDisabled, since Intent equality ignores extras. Cancelling first keeps a second
        // schedule from stacking.
        val pi = PendingIntent.getBroadcast(context, 0, intent, 0)
        am.cancel(pi)
        // Repeating alarm that re-broadcasts to this widget every minute
        am.setInexactRepeating(
            AlarmManager. RTC ,
            System .currentTimeMillis(),
            60 *1000L , pi)

        PreferenceManager.getDefaultSharedPreferences(context)
        val intentService = Intent(context, ElectroUpdateService::class.java)
        ElectroUpdateService.enqueueWork(context, intentService)
        dbHelper = DBHelper(context)
        // The fix arrives asynchronously, so the updateWidget calls below still see the previous
        // location, which is null on a cold start.
        updateLocation(context)

        appWidgetIds.forEach { id ->
            val sharedPref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE)
            updateWidget(context, appWidgetManager, sharedPref, id)
            Log.d("ELWLOGS", "onUpdate $id")
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        Log.d("ELWLOGS", "onEnabled ")
        super.onEnabled(context)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val s = Intent(context, ElectroUpdateService::class.java)
        ElectroUpdateService.enqueueWork(context, s)
        val intent = Intent(context, ElectroWidget::class.java)
        val pi = PendingIntent.getBroadcast(context, 0, intent, 0)
        // RTC rather than RTC_WAKEUP, so the alarm waits while the device sleeps, and the inexact
        // variant lets the system shift each tick.
        am.setInexactRepeating(
            AlarmManager. RTC ,
            System .currentTimeMillis(),
            1000 * 60L, pi)

    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        Log.d("ELWLOGS", "onDeleted ${Arrays.toString(appWidgetIds)}")
        val sharedPref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE)
        val prefsEditor = sharedPref.edit()
        // Removes every per-widget key for the removed IDs in one editor, and apply writes them in
        // the background.
        appWidgetIds.forEach { id ->
            prefsEditor.remove("widget_text_$id")
            prefsEditor.remove("widget_color_$id")
            prefsEditor.remove("widget_from_$id")
            prefsEditor.remove("widget_to_$id")
            prefsEditor.remove("widget_from_coord_$id")
            prefsEditor.remove("widget_to_coord_$id")
            prefsEditor.remove("widget_from_name_$id")
            prefsEditor.remove("widget_to_name_$id")
            prefsEditor.remove("widget_city_$id")
            prefsEditor.remove("widget_stops_$id")
            prefsEditor.remove("widget_times_$id")
            prefsEditor.remove("widget_tcolor_$id")
            prefsEditor.remove("widget_tsize_$id")
            prefsEditor.remove("widget_save_$id")
        }
        prefsEditor.apply()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class routes standard widget actions to onUpdate, onDeleted and the other
        // callbacks. The alarm and tap broadcasts carry no such action, so only the code below
        // handles them.
        super.onReceive(context, intent)
        Log.d("ELWLOGS", "onReceive  $intent ${intent.extras}")
        if (intent.extras?.get(ElectroUpdateService.FORCE_UPDATE)!=null){
            ElectroUpdateService.enqueueWork(context, intent)
            Log.d("ELWLOGS", "onReceive forced $intent ${intent.extras}")
        }

        if (intent.extras?.get(REVERSE)!=null) {
            // The extra's value is the widget ID set in updateWidget. A tap for an ID that is not
            // cached is ignored.
            val rasp = raspList[intent.extras?.get(REVERSE)]
            if (rasp != null) {
                // Suspends automatic direction choice. updateWidget decrements this once per
                // location-based pass, so after a tap the next five passes keep the manual
                // direction and the sixth recomputes it.
                rasp.manual_select_count = 5
                rasp.direction = !rasp.direction
                Log.d("ELWLOGS", "onReceive revert ${rasp.direction} $intent ${intent.extras} ")

            }
        }
        // Runs for every broadcast, including alarm ticks and taps, so any of them redraws every
        // widget.
        updateAllWidgets(context)


    }

    override fun onDisabled(context: Context) {
        Log.d("ELWLOGS", "onDisabled ")
        super.onDisabled(context)

        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(context, ElectroUpdateService::class.java)
        context.stopService(intent)
        // The repeating alarm is a broadcast to this widget, so cancel that one
        val pintent: PendingIntent =
            PendingIntent.getBroadcast(context, 0, Intent(context, ElectroWidget::class.java), 0)
        am.cancel(pintent)

    }

    fun updateLocation(context: Context){
        var permissionCheck = ContextCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_COARSE_LOCATION)

        // Only coarse location is checked. Without it, location keeps whatever value it already
        // had.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
            // Catches errors thrown synchronously by the client calls. Failures of the task itself
            // go to the failure listener instead.
            try {
                
                // Reads the cached last fix instead of requesting a new one. The task can succeed
                // with null, which is skipped so that an older fix is kept.
                val locationResult = fusedLocationProviderClient.lastLocation
                locationResult.addOnSuccessListener(object : OnSuccessListener<Location> {
                    override fun onSuccess(p0: Location?) {
                        if (p0 != null) {
                            location = p0
                            Log.d("ELWLOGS", "ELSERVWIDGET location: ${p0.longitude} ${p0.latitude}")
                        }
                    }

                }).addOnFailureListener(object : OnFailureListener {

                    override fun onFailure(p0: Exception) {
                        Log.d("ELWLOGS", "ELSERVWIDGET exception: $p0")
                    }

                })

            }
            catch (ex: Throwable) {
                Log.d("ELWLOGS", "ELSERVWIDGET exception: $ex")
            }
        }
    }

    internal fun updateAllWidgets(context : Context) {
        // Reassigned here because this path can run in a provider instance where onUpdate never
        // ran.
        dbHelper = DBHelper(context)
        Log.d("ELWLOGS", "ELSERVWIDGET  updateAllWidgets cached: ${raspList.size}")
        updateLocation(context)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Asks the system for all live IDs of this provider instead of iterating the cache, so
        // widgets not yet in raspList are drawn too.
        val app_ids = appWidgetManager.getAppWidgetIds(ComponentName(context, ElectroWidget::class.java))
        val sharedPref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE)
        for (app_id in app_ids)
            updateWidget(context, appWidgetManager, sharedPref, app_id)
    }

    internal fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        sp: SharedPreferences,
        widgetID: Int
    ) {
        Log.d("ELWLOGS", "ELSERVWIDGET  updateWidget $widgetID")
        val pref = PreferenceManager.getDefaultSharedPreferences(context);

        // On a cache miss, builds a Rasp, restores it from the widget_save_ string in the default
        // preferences and caches it. Later passes reuse that object with its state.
        var rasp = if (raspList.containsKey(widgetID)) raspList[widgetID]!!
        else Rasp(widgetID, dbHelper)
            .also{
                val save_data = pref.getString("widget_save_${widgetID}", "")!!
                it.load(save_data, widgetID)
                raspList.put(widgetID, it)
            }


        // Automatic direction applies only when a fix exists and the widget has coordinate mode
        // switched on in widget_pref.
        if (location != null && sp.getBoolean("widget_use_coord_$widgetID", false)){
            val from_city_location = sp.getString("widget_from_coord_$widgetID", "")
            val to_city_location = sp.getString("widget_to_coord_$widgetID", "")
            Log.d("ELWLOGS", "ELSERVWIDGET location from $from_city_location")

            var distance_from =0f
            var distance_to = 0f
            var loc = from_city_location
            // Stored as "lat,lon": "10.5,20.25" splits into latitude 10.5 and longitude 20.25. A
            // blank value leaves the distance at 0.
            if (!loc!!.isBlank()) {
                val loc_name =  sp.getString("widget_from_name_$widgetID", "")
                val from_location = Location(loc_name)
                from_location.latitude = loc.split(",")[0].toDouble()
                from_location.longitude = loc.split(",")[1].toDouble()
                Log.d("ELWLOGS", "ELSERVWIDGET location distance from ${from_location.distanceTo(location)}")
                // Straight-line distance in meters from the saved point to the current fix.
                distance_from = from_location.distanceTo(location)
            }
            loc = to_city_location
            if (!loc!!.isBlank()) {
                val loc_name =  sp.getString("widget_to_name_$widgetID", "")
                val to_location = Location(loc_name)
                to_location.latitude = loc.split(",")[0].toDouble()
                to_location.longitude = loc.split(",")[1].toDouble()
                Log.d("ELWLOGS", "ELSERVWIDGET location distance to ${to_location.distanceTo(location)}")
                distance_to = to_location.distanceTo(location)
            }


            // Direction becomes true when the device is no farther from the from point than from
            // the to point. For example, 300 m vs 12000 m gives true and 9000 m vs 500 m gives
            // false. If both coordinates are blank, both distances are 0 and the result is true.
            if (rasp.manual_select_count > 0) rasp.manual_select_count -= 1 // skip manual choose from timeout
            else
                rasp.direction = distance_from <= distance_to
        }


        Log.d("ELWLOGS", "ELSERVWIDGET Rasp $rasp")
        sp.getString("widget_text_$widgetID", "TITLE")
        val widgetBackgroundColor = sp.getInt("widget_color_$widgetID", Color.GREEN)
        val widgetTextColor = sp.getInt("widget_tcolor_$widgetID", Color.WHITE)
        val widgetTextSize = sp.getFloat("widget_tsize_$widgetID", 12f)
        // Construct the RemoteViews object
        val packageName = context.packageName
        val views = RemoteViews(packageName, R.layout.widget)

        // When true, the from name is the header and the to name the destination. When false they
        // swap and the other direction label is shown.
        if (rasp.direction){
            views.setTextViewText(R.id.header,  sp.getString("widget_from_name_$widgetID", ""))
            views.setTextViewText(R.id.destination,  sp.getString("widget_to_name_$widgetID", ""))
            views.setTextViewText(R.id.direction, "ТУДА")
        } else{
            views.setTextViewText(R.id.header,  sp.getString("widget_to_name_$widgetID", ""))
            views.setTextViewText(R.id.destination,  sp.getString("widget_from_name_$widgetID", ""))
            views.setTextViewText(R.id.direction, "ОБРАТНО")
        }

        views.setInt(R.id.lmain, "setBackgroundColor", widgetBackgroundColor)
        views.setTextColor(R.id.header, widgetTextColor)
        views.setFloat(R.id.header, "setTextSize", widgetTextSize)
        views.setTextColor(R.id.destination, widgetTextColor)
        views.setFloat(R.id.destination, "setTextSize", widgetTextSize)
        views.setTextColor(R.id.ldTime, widgetTextColor)
        views.setFloat(R.id.ldTime, "setTextSize", widgetTextSize)
        views.setTextColor(R.id.direction, widgetTextColor)
        views.setTextViewText(R.id.ldTime, rasp.updateTime.format("%H:%M:%S"))

        val configIntent = Intent(context, ConfigActivity::class.java)
        configIntent.action = AppWidgetManager.ACTION_APPWIDGET_CONFIGURE
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID)
        // Using the widget ID as the request code gives each widget its own config PendingIntent
        // carrying its own ID.
        val configPendingIntent = PendingIntent.getActivity(context, widgetID,
            configIntent, 0)

        views.setOnClickPendingIntent(R.id.header, configPendingIntent)
        views.setOnClickPendingIntent(R.id.destination, configPendingIntent)
        val updateIntent = Intent(context, ElectroWidget::class.java)
        updateIntent.putExtra(ElectroUpdateService.FORCE_UPDATE, ElectroUpdateService.FORCE_UPDATE)
        // This and the reverse intent target the same receiver with no data or action, so only the
        // request code keeps them apart. For widget 7 the reverse tap uses 7 and this one uses
        // 7000, and FLAG_UPDATE_CURRENT refreshes the extras in place.
        val updatePendingIntent = PendingIntent.getBroadcast(context, widgetID * 1000, updateIntent,
            PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.ldTime, updatePendingIntent)

        val reverseIntent = Intent(context, ElectroWidget::class.java)
        reverseIntent.putExtra(REVERSE, widgetID)
        val reversePendingIntent = PendingIntent.getBroadcast(context, widgetID,
            reverseIntent,
            PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.direction, reversePendingIntent)

        Log.d("ELWLOGS", "ELSERVWIDGET END widget $rasp  ${rasp.lines.size} ${rasp.lines_rev.size}")

        // The list adapter is attached only when there are at least two lines.
        if (rasp.lines.size > 1) {
            setList(views, context, widgetID)


            // Makes the collection query ElService again, so the list content refreshes and not
            // only the header.
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetID, R.id.list)
            Log.d("ELWLOGS", "ELSERVWIDGET notifyAppWidgetViewDataChanged")
        }



        // Update the widget
        appWidgetManager.updateAppWidget(widgetID, views)

    }

    internal fun setList(
        rv: RemoteViews,
        context: Context,
        appWidgetId: Int
    ) {
        val svcIntent = Intent(context, ElService::class.java)
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Passes the current direction so the list can match it. The cast selects the Serializable
        // overload for a nullable Boolean, which is null when the widget is not cached.
        svcIntent.putExtra(REVERSE, raspList[appWidgetId]?.direction as Serializable?)

        // Putting the extras into the data URI makes each widget's service intent distinct,
        // because intent equality ignores extras and the adapters would otherwise be shared.
        svcIntent.data = Uri.parse(
            svcIntent.toUri(Intent.URI_INTENT_SCHEME))
        rv.setRemoteAdapter(R.id.list, svcIntent)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        Log.d("ELWLOGS", "ELSERVWIDGET OptionsChanged")
        // Only queues a refresh, and the visible widget is redrawn by later broadcasts.
        ElectroUpdateService.enqueueWork(context!!, Intent(context, ElectroUpdateService::class.java))
        super.onAppWidgetOptionsChanged(
            context,
            appWidgetManager,
            appWidgetId,
            newOptions
        )
    }
}
