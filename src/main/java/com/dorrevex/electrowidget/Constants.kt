package com.dorrevex.electrowidget

/**
 * Keys ending in "_" are prefixes with the widget id appended, e.g. "widget_from_" + 7 gives
 * "widget_from_7", so each widget keeps its own settings.
 */
const val WIDGET_PREF: String = "widget_pref"
const val WIDGET_FROM: String = "widget_from_"
const val WIDGET_FROM_NAME: String = "widget_from_name_"
const val WIDGET_FROM_COORD: String = "widget_from_coord_"
const val WIDGET_COORD: String = "widget_use_coord_"
const val WIDGET_TO: String = "widget_to_"
const val WIDGET_TO_NAME: String = "widget_to_name_"
const val WIDGET_TO_COORD: String = "widget_to_coord_"
const val WIDGET_CITY: String = "widget_city_"
const val WIDGET_STOPS: String = "widget_stops_"
const val WIDGET_TIMES: String = "widget_times_"
const val WIDGET_COLOR: String = "widget_color_"
const val WIDGET_TCOLOR: String = "widget_tcolor_"
const val WIDGET_TSIZE: String = "widget_tsize_"
const val WIDGET_TEXT: String = "widget_text_"
const val WIDGET_SAVE: String = "widget_save_"
const val LOG_TAG = "ELWLOGS"
const val BROADCAST_ACTION = "com.dorrevex.ElectroWidget.ConfigActivity.servicebackbroadcast"
const val PARAM_STATUS = "status"
const val PARAM_RESULT = "result"
const val PARAM_CITY = "city"
const val PARAM_TASK = "task"
/**
 * These are values for PARAM_STATUS. The task codes below are the PARAM_TASK values that
 * ConfigUpdateService dispatches on.
 */
const val STATUS_START = 100
const val STATUS_FINISH = 200
const val TASK1_CODE = 1
const val TASK2_CODE = 2
const val TASK3_CODE = 3
/**
 * Base address of the timetable service for the given host. The system property
 * "electrowidget.rasp.url" (e.g. http://127.0.0.1:8080) points every request at another server;
 * it is read at each use.
 */
fun raspHost(host: String): String = System.getProperty("electrowidget.rasp.url") ?: "https://$host"
