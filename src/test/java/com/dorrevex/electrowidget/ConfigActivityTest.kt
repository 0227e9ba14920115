/*
 * Drives the widget's configure screen under Robolectric against a FakeRasp server and checks what
 * it saves and sends. JUnit makes a new instance for each test, so the field initialisers place a
 * new widget, clearing the app's static caches first, and open the widget preferences. Tests open
 * the screen with launch or open, and Host.settle runs whatever fetch the screen has started
 * before a test reads the dropdowns. configure and tapOk build on these to reach a filled-in
 * screen and its saved result. dialog, all and confirm find the latest AlertDialog and walk its
 * views to set sliders or text.
 */
package com.dorrevex.electrowidget

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runs once per test instance, so the static caches of the screen and the widget are cleared
     * before each test body.
     */
    private val widgetId = placeWidget()
    private val sp = app.getSharedPreferences(WIDGET_PREF, Context.MODE_PRIVATE)
    /**
     * Keys are path prefixes for FakeRasp. /data/ answers the city list, and
     * /export/suburban/city/213/ answers the stations of Москва, whose id is 213 in CITIES.
     */
    private val service = mapOf("/data/" to CITIES, "/export/suburban/city/213/" to STATIONS)

    /**
     * setup() takes the activity through create, start and resume, with the widget id in the
     * configure intent as a launcher sends it. Any fetch the screen starts is only recorded until
     * Host.settle runs it.
     */
    private fun launch() = Robolectric.buildActivity(ConfigActivity::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
            .setup().get()

    private fun open() = launch().also { Host.settle() }

    /** Opens the screen and picks Москва, from Москва Курская to Подольск. */
    private fun configure() = open().also {
        Host.pick(it.findViewById(R.id.city), "Москва")
        // This settle runs the stations fetch that the city pick started, which fills the from and
        // to lists that the next two picks search.
        Host.settle()
        // An item's text is a station's title and its direction joined by a slash, as in STATIONS:
        // title Москва Курская, direction Курское.
        Host.pick(it.findViewById(R.id.from), "Москва Курская/Курское")
        Host.pick(it.findViewById(R.id.to), "Подольск/Курское")
    }

    private fun tapOk(config: Activity) {
        Host.tap(config, "OK")
        // Idling the main looper runs the work and broadcasts the click posted, before the test
        // reads the results.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads every adapter item as text, in adapter order, whether or not the dropdown is showing.
     */
    private fun items(field: AutoCompleteTextView) = (0 until field.adapter.count).map { field.adapter.getItem(it).toString() }

    /**
     * Collects views of the type depth-first in child order, so a dialog's sliders come out top to
     * bottom; the children of a matching view are not searched.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> = if (type.isInstance(this)) listOf(type.cast(this))
            else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList()

    /**
     * This is the AlertDialog shown last, which is the one the last click opened.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    private fun confirm(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun openingLoadsCitiesAndShowsCityField() = FakeRasp(mapOf("/data/" to CITIES)).use {
        val config = open()
        // Only the city list is served, so there are no stations yet. The cities keep the order of
        // CITIES, and from stays disabled until a city is picked.
        assertEquals(listOf("Москва", "Тверь"), items(config.findViewById(R.id.city)))
        assertFalse(config.findViewById<AutoCompleteTextView>(R.id.from).isEnabled)
    }

    @Test
    fun failedFetchStillFinishesSoScreenIsNotLeftWaiting() = FakeRasp(emptyMap()).use {
        assertTrue(open().isFinishing)
    }

    @Test
    fun withoutNetworkClosesAndStartsNoService() {
        // No FakeRasp is set up here. With no active network the screen closes at once, and no
        // fetch service is started.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertTrue(launch().isFinishing)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun pickingCityFillsFromAndToWithItsStations() = FakeRasp(service).use {
        val config = open()
        Host.pick(config.findViewById(R.id.city), "Москва")
        Host.settle()
        val from = config.findViewById<AutoCompleteTextView>(R.id.from)
        assertTrue(from.isEnabled)
        assertEquals(listOf("Москва Курская/Курское", "Подольск/Курское"), items(from))
        assertEquals(items(from), items(config.findViewById(R.id.to)))
    }

    @Test
    fun okSavesTheWidgetAndAsksItForAForcedUpdate() = FakeRasp(service).use {
        val config = configure()
        config.findViewById<CheckBox>(R.id.showtime).isChecked = true
        tapOk(config)
        // The values come from STATIONS. from is the esr of Курская, 191602, and to is the esr of
        // Подольск, 192500. The destination coordinates are its lat and lon joined by a comma, and
        // the text is the two short titles on two lines.
        assertEquals("Москва", sp.getString(WIDGET_CITY + widgetId, null))
        assertEquals("191602", sp.getString(WIDGET_FROM + widgetId, null))
        assertEquals("192500", sp.getString(WIDGET_TO + widgetId, null))
        assertEquals("55.431,37.546", sp.getString(WIDGET_TO_COORD + widgetId, null))
        assertEquals("Курская\nПодольск", sp.getString(WIDGET_TEXT + widgetId, null))
        assertTrue(sp.getBoolean(WIDGET_TIMES + widgetId, false))
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
        // The widget is told to redraw through a broadcast to ElectroWidget. It carries
        // FORCE_UPDATE, whose value is the key itself, and only this widget's id.
        val update = shadowOf(app).broadcastIntents.last { it.component?.className == ElectroWidget::class.java.name }
        assertEquals(ElectroUpdateService.FORCE_UPDATE, update.getStringExtra(ElectroUpdateService.FORCE_UPDATE))
        assertEquals(listOf(widgetId), update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
    }

    @Test
    fun anotherCityDropsTheOldCitysStations() = FakeRasp(service + ("/export/suburban/city/14/" to "")).use {
        val config = configure()
        Host.pick(config.findViewById(R.id.city), "Тверь")
        Host.settle()
        tapOk(config)
        assertEquals("Тверь", sp.getString(WIDGET_CITY + widgetId, null))
        // The from esr picked under Москва is dropped, not kept. The text is two empty short
        // titles joined by a newline.
        assertEquals("", sp.getString(WIDGET_FROM + widgetId, null))
        assertEquals("\n", sp.getString(WIDGET_TEXT + widgetId, null))
    }

    @Test
    fun useLocationWithoutPermissionIsSavedUnchecked() = FakeRasp(service).use {
        val config = configure()
        // No location permission is granted in this test. The default of true in the read below
        // makes a missing key fail as well.
        config.findViewById<CheckBox>(R.id.usecoord).isChecked = true
        tapOk(config)
        assertFalse(sp.getBoolean(WIDGET_COORD + widgetId, true))
    }

    @Test
    fun pickedColoursColourTheButtonsAndAreSaved() = FakeRasp(service).use {
        val config = configure()
        // Red goes to the background colour button and blue to the text colour button, each
        // through its own dialog.
        for ((button, rgb) in listOf(R.id.getcolor to intArrayOf(255, 0, 0), R.id.gettextcolor to intArrayOf(0, 0, 255))) {
            config.findViewById<View>(button).performClick()
            val sliders = dialog().window!!.decorView.all(SeekBar::class.java)
            // Index 0 is skipped, so the dialog is expected to show an alpha slider first, which
            // the stub picker adds only with alpha enabled. Red, green and blue follow, and
            // brightness left at 100 keeps 255 unscaled.
            rgb.forEachIndexed { i, v -> sliders[i + 1].progress = v }
            confirm(dialog())
        }
        assertEquals(Color.RED, (config.findViewById<View>(R.id.getcolor).background as ColorDrawable).color)
        assertEquals(Color.BLUE, (config.findViewById<View>(R.id.gettextcolor).background as ColorDrawable).color)
        tapOk(config)
        assertEquals(Color.RED, sp.getInt(WIDGET_COLOR + widgetId, 0))
        assertEquals(Color.BLUE, sp.getInt(WIDGET_TCOLOR + widgetId, 0))
    }

    @Test
    fun sizeDialogTakesANumberAndKeepsTheSizeOtherwise() = FakeRasp(service).use {
        val config = configure()
        // 14.5 is taken first; then abc is not a number and leaves the size at 14.5 instead of
        // resetting it.
        for (text in listOf("14.5", "abc")) {
            config.findViewById<View>(R.id.gettextsize).performClick()
            dialog().window!!.decorView.all(EditText::class.java).single().setText(text)
            confirm(dialog())
        }
        tapOk(config)
        assertEquals(14.5f, sp.getFloat(WIDGET_TSIZE + widgetId, 0f))
    }

    @Test
    fun reopeningAConfiguredWidgetLoadsItsCityStationsAtOnce() = FakeRasp(service).use { server ->
        sp.edit().putString(WIDGET_CITY + widgetId, "Москва").putString(WIDGET_FROM + widgetId, "192500")
                .putString(WIDGET_TO + widgetId, "191602").commit()
        // The stored from and to are Подольск and Курская, the reverse of the order in configure,
        // so the fields must show the saved stations.
        val config = open()
        // The stations of Москва are requested on opening, without a city pick. FakeRasp records
        // the full path, here the prefix key followed by stations.
        assertTrue("/export/suburban/city/213/stations" in server.requests)
        assertEquals("Подольск/Курское", config.findViewById<AutoCompleteTextView>(R.id.from).text.toString())
        assertEquals("Москва Курская/Курское", config.findViewById<AutoCompleteTextView>(R.id.to).text.toString())
    }
}
