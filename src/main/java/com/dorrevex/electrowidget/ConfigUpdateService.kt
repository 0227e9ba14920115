/*
 * Downloads timetable reference data on a background worker and stores it in static collections on
 * ConfigActivity. onHandleIntent picks a job from the PARAM_TASK extra: task 1 loads the city
 * list, and task 2 loads the stations of the city named by PARAM_CITY. Each loader broadcasts
 * BROADCAST_ACTION twice on one Intent, first with STATUS_START before the network call and then
 * with STATUS_FINISH, so a receiver can show progress and then read the filled collections. Both
 * loaders fetch XML from an address built by raspHost and walk it with a pull parser, reading only
 * the attributes of one element name.
 */
package com.dorrevex.electrowidget

import android.app.IntentService
import android.content.Intent
import android.util.Log
import android.widget.Toast
import java.io.BufferedInputStream
import java.io.IOException
import java.net.URL
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class ConfigUpdateService : IntentService("ConfigUpdateService") {

    override fun onHandleIntent(intent: Intent?) {
        // A missing task extra gives 0, which matches no branch, so the intent is ignored; a null
        // intent throws here.
        val task: Int = intent!!.getIntExtra(PARAM_TASK, 0)
        Log.d("myLogs", "service handle $task")
        when (task) {
            TASK1_CODE -> LoadCities()
            TASK2_CODE -> {
                val city = intent.getStringExtra(PARAM_CITY)
                LoadStations(city)
            }
        }
    }

    fun LoadCities() {
        Log.d("myLogs", "service loadcities")
        val intent = Intent(BROADCAST_ACTION)
        intent.putExtra(PARAM_TASK, TASK1_CODE)
        intent.putExtra(PARAM_STATUS, STATUS_START)
        sendBroadcast(intent)
        try {
            // Because the base comes from raspHost, setting the system property
            // electrowidget.rasp.url sends this request to that base instead of the https host.
            val urlconn = URL(raspHost("static.rasp.yandex.net") + "/data/export/suburban_cities.xml")
            val connection = urlconn.openConnection()
            connection.connect()
            val stream = connection.getInputStream()
            val input = BufferedInputStream(stream)
            Log.d("myLogs", "service connected")
            try {
                val xpp: XmlPullParser
                val factory = XmlPullParserFactory.newInstance()
                factory.setNamespaceAware(true)
                xpp = factory.newPullParser()
                Log.d("myLogs", "service parse begin")
                xpp.setInput(input, null)
                var eventType = xpp.getEventType()
                // Walks events until END_DOCUMENT and acts only on start tags named city; all
                // other elements are passed over.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        val name = xpp.getName()
                        if (name == "city") {
                            val id = xpp.getAttributeValue(null, "id")
                            val title = xpp.getAttributeValue(null, "title")
                            // Entries are keyed by city title, with the id as the value; a parse
                            // error stops the loop but keeps the entries added before it.
                            ConfigActivity.cities.put(title, id)
                            // Advances one extra event past the city start tag, so the loop never
                            // examines the event directly after it.
                            xpp.next()
                        }
                    }
                    eventType = xpp.next()
                }
            } catch (e: XmlPullParserException) {
                Log.d("myLogs", "service exception " + e.message)
            } finally {
                // Closes the stream whether parsing finished or threw; a failure while connecting
                // happens before input exists and goes to the outer catch instead.
                input.close()
            }
        } catch (e: IOException) {
            // Network and read failures are only shown as a toast, and execution continues to the
            // finish broadcast.
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
        Log.d("myLogs", "service finished loading ")
        intent.putExtra(PARAM_STATUS, STATUS_FINISH)
        // Reuses the start intent with its status replaced; the result is 1 whether or not loading
        // succeeded.
        intent.putExtra(PARAM_RESULT, 1)
        sendBroadcast(intent)
    }

    fun LoadStations(lcity: String) {
        Log.d("myLogs", "service loadstations for " + lcity)
        val intent = Intent(BROADCAST_ACTION)
        intent.putExtra(PARAM_TASK, TASK2_CODE)
        intent.putExtra(PARAM_STATUS, STATUS_START)
        sendBroadcast(intent)
        try {
            // The city id is placed into the path exactly as given.
            val urlstr = raspHost("mobile.rasp.yandex.net") + "/export/suburban/city/$lcity/stations?uuid=YOUR_UUID"
            val urlconn = URL(urlstr)
            val connection = urlconn.openConnection()
            connection.connect()
            val stream = connection.getInputStream()
            val input = BufferedInputStream(stream)
            Log.d("myLogs", "service connected")
            try {
                val xpp: XmlPullParser
                val factory = XmlPullParserFactory.newInstance()
                factory.setNamespaceAware(true)
                xpp = factory.newPullParser()
                xpp.setInput(input, null)
                var eventType = xpp.getEventType()
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        val name = xpp.getName()
                        if (name == "station") {
                            val id = xpp.getAttributeValue(null, "esr")
                            val short_title = xpp.getAttributeValue(null, "short_title")
                            val title = xpp.getAttributeValue(null, "title")
                            val lat = xpp.getAttributeValue(null, "lat")
                            val lon = xpp.getAttributeValue(null, "lon")
                            val direction = xpp.getAttributeValue(null, "direction")
                            // Keyed by the esr attribute; title and direction are joined with a
                            // slash and the coordinates with a comma, e.g. title A, direction B,
                            // lat 55.7 and lon 37.6 give A/B and 55.7,37.6.
                            ConfigActivity.stations.put(id, Station(id, short_title, title + "/" + direction, lat + "," + lon))
                            xpp.next()
                        }
                    }
                    eventType = xpp.next()
                }
            } catch (e: XmlPullParserException) {
                Log.d("myLogs", "service exception " + e.message)
            } finally {
                input.close()
            }
        } catch (e: IOException) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
        Log.d("myLogs", "service stations finished loading ")
        intent.putExtra(PARAM_STATUS, STATUS_FINISH)
        intent.putExtra(PARAM_RESULT, 1)
        // Also sent after any caught failure, so receivers see the finish status even when the
        // stations collection was not filled.
        sendBroadcast(intent)
    }

}
