/*
 * Helpers shared by the widget tests. placeWidget resets the app's static state and places a
 * widget. FakeRasp serves canned XML on a local port for one test, and CITIES and STATIONS are the
 * data most tests serve. Tests wrap FakeRasp in use, so the server stops and the URL property is
 * cleared even when an assertion fails.
 */
package com.dorrevex.electrowidget

import android.appwidget.AppWidgetManager
import android.support.v4.app.JobIntentService
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Places a widget as a launcher does, after forgetting what the app keeps in static fields:
 * Robolectric runs every test in one class loader, and a process would start anew.
 */
fun placeWidget(): Int {
    ConfigActivity.cities.clear()
    ConfigActivity.stations.clear()
    ElectroWidget.raspList.clear()
    ElectroWidget.location = null
    // JobIntentService keeps the first JobScheduler it met, which is an earlier test's.
    (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(ElectroWidget::class.java, R.layout.widget)
}

/** A timetable server for one test: answers a request whose path starts with a key with its XML. */
class FakeRasp(private val answers: Map<String, String>) : Closeable {
    val requests = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port; the port actually bound is read back for the URL
     * property.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { ex ->
            requests.add(ex.requestURI.path)
            // Matching follows the map's order, so when two keys are prefixes of a path, the
            // earlier key wins.
            val body = answers.entries.firstOrNull { ex.requestURI.path.startsWith(it.key) }?.value
            val bytes = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n$body\n</response>\n".toByteArray()
            // A path that no key matches gets status 404, which
            // failedFetchStillFinishesSoScreenIsNotLeftWaiting relies on.
            ex.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // This property gives the app the timetable address; close removes it again.
        System.setProperty("electrowidget.rasp.url", "http://127.0.0.1:${server.address.port}")
    }

    override fun close() {
        server.stop(0)
        System.clearProperty("electrowidget.rasp.url")
    }
}

const val CITIES = """<city id="213" title="Москва"></city>
<city id="14" title="Тверь"/>"""
const val STATIONS = """<station esr="191602" short_title="Курская" title="Москва Курская" lat="55.758" lon="37.661" direction="Курское"/>
<station esr="192500" short_title="Подольск" title="Подольск" lat="55.431" lon="37.546" direction="Курское">
</station>"""
