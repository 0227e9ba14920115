package com.dorrevex.electrowidget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.AutoCompleteTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgetId = placeWidget()

    private fun open() = Robolectric.buildActivity(ConfigActivity::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
            .setup().get().also { Host.settle() }

    private fun items(field: AutoCompleteTextView) = (0 until field.adapter.count).map { field.adapter.getItem(it).toString() }

    @Test
    fun openingLoadsCitiesAndShowsCityField() = FakeRasp(mapOf("/data/" to CITIES)).use {
        val config = open()
        assertEquals(listOf("Москва", "Тверь"), items(config.findViewById(R.id.city)))
        assertFalse(config.findViewById<AutoCompleteTextView>(R.id.from).isEnabled)
    }

    @Test
    fun failedFetchStillFinishesSoScreenIsNotLeftWaiting() = FakeRasp(emptyMap()).use {
        assertTrue(open().isFinishing)
    }

    @Test
    fun pickingCityFillsFromAndToWithItsStations() = FakeRasp(mapOf("/data/" to CITIES, "/export/suburban/city/213/" to STATIONS)).use {
        val config = open()
        Host.pick(config.findViewById(R.id.city), "Москва")
        Host.settle()
        val from = config.findViewById<AutoCompleteTextView>(R.id.from)
        assertTrue(from.isEnabled)
        assertEquals(listOf("Москва Курская/Курское", "Подольск/Курское"), items(from))
        assertEquals(items(from), items(config.findViewById(R.id.to)))
    }
}
