/*
 * Configures one home-screen widget: it reads the widget id from the launching intent, loads that
 * widget's saved settings from the "widget_pref" preferences, and asks ConfigUpdateService to load
 * the city list. A broadcast receiver follows the service's start and finish reports. When task 1
 * finishes, StepOne runs; when task 2 finishes, StepTwo runs and builds the full form. Both steps
 * read the companion maps cities and stations and expect them to be filled once the matching task
 * reports finish. The colour and size pickers change fields in memory, and onClick writes
 * everything back under the same keys, sets RESULT_OK and broadcasts a forced update to
 * ElectroWidget.
 */
package com.dorrevex.electrowidget

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.util.TreeMap
import top.defaults.colorpicker.ColorPickerPopup

class ConfigActivity : Activity() {

    companion object {
        /**
         * As a TreeMap, cities.keys yields the names in sorted order, which is the order the city
         * dropdowns list them in. Living in the companion, the map outlives any single activity
         * instance.
         */
        var cities: TreeMap<String, String> = TreeMap() //ключ - читабельное название города, значение - id для API на время всей сессии
        /**
         * StepTwo looks saved ids up here and onClick turns the chosen ids into names. The station
         * adapter takes values(), so the list is ordered by id, not by title.
         */
        var stations: TreeMap<String, Station> = TreeMap() //список ВСЕХ станций для выбранного города, ключ - id, станция
    }

    /**
     * Carries the widget id back to the host with both the cancelled and the OK result.
     */
    internal lateinit var resultValue: Intent
    lateinit var ctx: Context
    /**
     * Suffix of every preference key, so each placed widget keeps its own settings.
     */
    internal var widgetID = 0
    private lateinit var sp: SharedPreferences
    internal lateinit var br: BroadcastReceiver
    /**
     * Nullable because SharedPreferences.getString returns String?. These fields hold the loaded
     * values until onClick writes them back.
     */
    private var cityname: String? = ""
    private var cityid: String? = ""
    private var stationFromId: String? = ""
    private var stationToId: String? = ""
    private var stationFromCoord: String? = ""
    private var stationToCoord: String? = ""
    private var stationFrom: String? = ""
    private var stationTo: String? = ""
    private var bgcolor: Int = 0
    private var textcolor = 0
    private var textsize = 0F
    private var showstops = false
    private var showtimes = false
    private var usecoord = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("ELWLOGS", "onCreate config")
        ctx = this //создаём переменную-контекст класса

        // With no extras the id stays 0, which equals INVALID_APPWIDGET_ID, so the next check ends
        // the activity too.
        if (getIntent().getExtras() != null) { widgetID = getIntent().getExtras()!!.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) }
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) { finish() }

        resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID)
        // A START status only updates the loading label. A FINISH status moves to the next step.
        // Any other status is ignored.
        br = object: BroadcastReceiver() { //получение статуса загрузки от сервиса
            override fun onReceive(context: Context, intent: Intent) {
                val task = intent.getIntExtra("task", 0) //1 = города, 2 = станции
                val status = intent.getIntExtra("status", 0)
                Log.d("ELWLOGS", "onReceive: task = $task, status = $status")
                if (status == STATUS_START) { //START
                    when (task) {
                        TASK1_CODE -> {
                            // The loadconfig layout is already set at this point, because
                            // broadcasts are delivered on the main thread after onCreate has
                            // returned.
                            findViewById<TextView>(R.id.loadText).setText("загружаем города")
                        }
                        TASK2_CODE -> {
                            // A station load can start while the config form is on screen, after a
                            // city is picked in StepOne or StepTwo, so the loading layout is
                            // inflated again before its label is set.
                            setContentView(R.layout.loadconfig)
                            findViewById<TextView>(R.id.loadText).setText("загружаем станции")
                        }
                    }
                }

                if (status == STATUS_FINISH) { //Окончание - OK
                    when (task) {
                        TASK1_CODE -> StepOne()
                        TASK2_CODE -> StepTwo()
                    }
                }
            }
        }
        // Registered before the service is started below, so the first START report is not missed.
        // It is unregistered in onDestroy.
        registerReceiver(br, IntentFilter("com.dorrevex.ElectroWidget.ConfigActivity.servicebackbroadcast"));
        // Cancelled is the result until onClick replaces it, so backing out leaves the widget
        // unconfigured.
        setResult(Activity.RESULT_CANCELED, resultValue)
        setContentView(R.layout.loadconfig)
        sp = getSharedPreferences("widget_pref", Context.MODE_PRIVATE)
        cityname = sp.getString("widget_city_$widgetID", "")
        stationFromId = sp.getString("widget_from_$widgetID", "")
        stationToId =   sp.getString("widget_to_$widgetID", "")
        stationFrom =   sp.getString("widget_from_name_$widgetID", "")
        stationTo =     sp.getString("widget_to_name_$widgetID", "")
        stationFromCoord =   sp.getString("widget_from_coord_$widgetID", "")
        stationToCoord =   sp.getString("widget_to_coord_$widgetID", "")
        // Defaults for a new widget: gray background, white text, size 12, all three options off.
        bgcolor =       sp.getInt("widget_color_$widgetID", Color.GRAY)
        textcolor =     sp.getInt("widget_tcolor_$widgetID", Color.WHITE)
        textsize =      sp.getFloat("widget_tsize_$widgetID", 12f)
        showstops =     sp.getBoolean("widget_stops_$widgetID", false)
        showtimes =     sp.getBoolean("widget_times_$widgetID", false)
        usecoord =      sp.getBoolean("widget_use_coord_$widgetID", false)
        Log.d("ELWLOGS", "load config = $stationFromId => $stationToId")
        //проверка сети
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when no network exists. Without a connection the activity
        // closes and the result stays cancelled.
        val active = cm.activeNetworkInfo
        if(active != null && active.isConnected) {
            startService(Intent(ctx, ConfigUpdateService::class.java).putExtra("task", TASK1_CODE))
            Toast.makeText(ctx, "updating city list...", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(ctx, "No network connection available.", Toast.LENGTH_LONG).show()
            finish()
        }
    }
    /**
     * Stops any download still running and pairs the unregister with the register in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopService(Intent(this, ConfigUpdateService::class.java))
        unregisterReceiver(br)
    }

    fun StepOne() {
        Log.d("ELWLOGS", "Step One begin")
        // An empty city list after task 1 ends configuration.
        if (cities.size == 0) { finish() }//TODO: вывести сообщение об ошибке сети, вернуть не OK результат из cSTATUS
        // An empty saved city marks a new widget: only the city picker is usable, and the station
        // fields stay disabled until a city is chosen.
        if (cityname!!.isEmpty()) { //первый запуск (пустой виджет)
            setContentView(R.layout.config)
            val city = findViewById<AutoCompleteTextView>(R.id.city)
            findViewById<AutoCompleteTextView>(R.id.from).isEnabled = false
            findViewById<AutoCompleteTextView>(R.id.to).isEnabled = false   // не даём изменить станции, пока не выбран город
            findViewById<View>(R.id.getcolor).setBackgroundColor(bgcolor)
            findViewById<View>(R.id.gettextcolor).setBackgroundColor(textcolor)
            findViewById<CheckBox>(R.id.showstops).isChecked = showstops
            findViewById<CheckBox>(R.id.showtime).isChecked = showtimes
            findViewById<CheckBox>(R.id.usecoord).isChecked = usecoord

            city.setAdapter(ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, cities.keys.toTypedArray()))
            city.setOnItemClickListener(object:AdapterView.OnItemClickListener{
                override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long){ //получен новый id города - грузим новые станции
                    Log.d("ELWLOGS", "city selected ${parent.getItemAtPosition(position)}")
                    Toast.makeText(ctx," selected " + parent.getItemAtPosition(position), Toast.LENGTH_LONG).show() //вывод элемента в тосте
                    cityname = parent.getItemAtPosition(position).toString()
                    // The name comes from the same key set the adapter was built from, so it
                    // resolves to that city's id.
                    cityid = cities[cityname!!]
                    val intent = Intent(ctx, ConfigUpdateService::class.java).putExtra("task", TASK2_CODE)
                    intent.putExtra("city", cityid)
                    Log.d("ELWLOGS", "city selected id $cityid")
                    startService(intent)
                }
            })
        }
        else {
            // For an already configured widget the city picker is skipped and the saved city's
            // stations are requested straight away.
            cityid = cities[cityname!!] //если города был выбран - сразу запрашиваем станции для конфигурации
            val intent = Intent(ctx, ConfigUpdateService::class.java).putExtra("task", TASK2_CODE)
            intent.putExtra("city", cityid)
            startService(intent)
        }
    }
    /**
     * Runs after every finished station load and inflates the form again, so each value shown is
     * reapplied from the fields.
     */
    fun StepTwo() {
        Log.d("ELWLOGS", "Step Two begin")
        setContentView(R.layout.config)
        Log.d("ELWLOGS", "Init cityname = $cityname")
        findViewById<CheckBox>(R.id.showstops).isChecked = showstops
        findViewById<CheckBox>(R.id.showtime).isChecked = showtimes
        findViewById<CheckBox>(R.id.usecoord).isChecked = usecoord
        val from = findViewById<AutoCompleteTextView>(R.id.from)
                from.isEnabled = true
        val to = findViewById<AutoCompleteTextView>(R.id.to)
                to.isEnabled = true
        // ArrayAdapter shows and filters each Station by its toString() text.
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, stations.values.toList() )

        // Fills in the titles of the saved stations. After a city change the ids are empty, the
        // lookup gives null and the fields show no text.
        from.setText(stations[stationFromId]?.title)
        to.setText(stations[stationToId]?.title)

                from.setAdapter(adapter)
                      to.setAdapter(adapter)

        // Only a pick from the dropdown changes the stored id and coordinate. Typed text alone
        // leaves them as they were.
        from.setOnItemClickListener { parent, _, position, _ ->
                Toast.makeText(ctx," selected " + parent.getItemAtPosition(position), Toast.LENGTH_LONG).show() //вывод элемента в тосте
                stationFromId = (parent.getItemAtPosition(position) as Station).id
                stationFromCoord = (parent.getItemAtPosition(position) as Station).coord
        }
        to.setOnItemClickListener { parent, _, position, _ ->
                Toast.makeText(ctx, " selected " + parent.getItemAtPosition(position), Toast.LENGTH_LONG).show() //вывод элемента в тосте
                stationToId = (parent.getItemAtPosition(position) as Station).id
                stationToCoord = (parent.getItemAtPosition(position) as Station).coord
        }
        Log.d("ELWLOGS", "Step Two g 2")// TODO: доработать подсказки
        val city = findViewById<AutoCompleteTextView>(R.id.city)
        city.setText(cityname)
        Log.d("ELWLOGS", "Step Two g 3")
        city.setAdapter(ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, cities.keys.toTypedArray()))
        city.setOnItemClickListener(object:AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long){ //получен новый id города - грузим новые станции
                Log.d("ELWLOGS", "city selected ${parent.getItemAtPosition(position)}")
                Toast.makeText(ctx," selected " + parent.getItemAtPosition(position), Toast.LENGTH_LONG).show() //вывод элемента в тосте

                cityname = parent.getItemAtPosition(position).toString()
                cityid = cities[cityname!!]
                // The old city's stations no longer apply: both are picked again from the new list.
                stationFromId = ""
                stationToId = ""
                Log.d("ELWLOGS", "city selected id $cityid")
                val intent = Intent(ctx, ConfigUpdateService::class.java).putExtra("task", TASK2_CODE)
                intent.putExtra("city", cityid)

                // This again triggers a START report that shows the loading layout, and then
                // FINISH rebuilds this form with the new station list.
                startService(intent)
            }
        })
        Log.d("ELWLOGS", "Step Two g 4")
        findViewById<Button>(R.id.getcolor).setBackgroundColor(bgcolor)
        findViewById<Button>(R.id.gettextcolor).setBackgroundColor(textcolor)
        // TextView.textSize is in sp, so the button previews the size the widget will use.
        findViewById<Button>(R.id.gettextsize).textSize = textsize
        Log.d("ELWLOGS", "Step Two g 5")
    }

    fun chooseColor(v: View){
        // The picker starts from the colour stored for whichever button was tapped. Any other view
        // starts from gray.
        val icolor =    when(v.id){
                            R.id.getcolor -> bgcolor
                            R.id.gettextcolor ->    textcolor
                            else -> Color.GRAY
                        }

        ColorPickerPopup.Builder(this).initialColor(icolor).enableBrightness(true).enableAlpha(true).okTitle("Выбрать").cancelTitle("Отмена").showIndicator(true).showValue(false).build().show(v, object: ColorPickerPopup.ColorPickerObserver {
            override fun onColorPicked(color: Int) {
                v.setBackgroundColor(color)
                when(v.id){
                    R.id.getcolor ->     bgcolor = color
                    R.id.gettextcolor -> textcolor = color
                }
            }
            // Colour changes during dragging are ignored. Only the OK choice in onColorPicked
            // paints the button and stores the colour.
            override fun onColor(color: Int, fromUser: Boolean) { }
        })
    }
    /**
     * The dialog is prefilled with the current size, for example "12.0". Entering "14.5" stores
     * 14.5f and resizes the preview button. Text that cannot be parsed, such as an empty field,
     * returns early and leaves the size unchanged.
     */
    fun chooseSize(v: View) {
        val alert = AlertDialog.Builder(this)
        alert.setTitle("Размер шрифта")
        alert.setMessage("Введите размер (по умолчанию 12)")
        val input = EditText(this)
                        input.setText(textsize.toString())
                        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        alert.setView(input)
        alert.setPositiveButton("Ok") { _, _ -> //onclick ok
                textsize = input.text.toString().toFloatOrNull() ?: return@setPositiveButton
                findViewById<Button>(R.id.gettextsize).textSize = textsize
        }
        alert.setNegativeButton("Cancel") { _, _ -> } //cancel button
        alert.show()
    }

    fun onClick(v: View) { //OK передача настроек в виджет
        // Runtime permissions exist only from API 23 (M). There, the location option is cleared
        // when checkPermission reports it is not granted, so false is saved.
        if (findViewById<CheckBox>(R.id.usecoord).isChecked && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
            if (!checkPermission())
                findViewById<CheckBox>(R.id.usecoord).isChecked = false

        val editor = getSharedPreferences("widget_pref", Context.MODE_PRIVATE).edit()
        // Names are taken from the currently loaded station map by the selected ids; a station not
        // picked gives an empty name.
        stationFrom = stations[stationFromId]?.name ?: "" //записываем их в шаред
        stationTo =   stations[stationToId]?.name ?: ""

        editor.putInt("widget_color_$widgetID", bgcolor)
        editor.putInt("widget_tcolor_$widgetID", textcolor)
        editor.putFloat("widget_tsize_$widgetID", textsize)

        editor.putString("widget_city_$widgetID", cityname)
        editor.putString("widget_from_$widgetID", stationFromId)
        editor.putString("widget_to_$widgetID", stationToId)
        editor.putString("widget_from_name_$widgetID", stationFrom)
        editor.putString("widget_to_name_$widgetID", stationTo)

        editor.putString("widget_from_coord_$widgetID", stationFromCoord)
        editor.putString("widget_to_coord_$widgetID", stationToCoord)

        // Both station names joined on two lines, for example "A\nB".
        editor.putString("widget_text_$widgetID", "$stationFrom\n$stationTo")
        // The options are read from the checkboxes, not from the fields, so the saved values are
        // the user's current choices.
        editor.putBoolean("widget_stops_$widgetID", findViewById<CheckBox>(R.id.showstops).isChecked)
        editor.putBoolean("widget_times_$widgetID", findViewById<CheckBox>(R.id.showtime).isChecked)
        editor.putBoolean("widget_use_coord_$widgetID", findViewById<CheckBox>(R.id.usecoord).isChecked)
        editor.apply()

        // After the OK result, the broadcast carries this widget's id and the FORCE_UPDATE extra
        // so ElectroWidget redraws with the new settings.
        setResult(RESULT_OK, resultValue);
        val widgetIds = intArrayOf(widgetID)
        val intent = Intent(applicationContext, ElectroWidget::class.java) //обновляем виджет
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
        intent.putExtra(ElectroUpdateService.FORCE_UPDATE, ElectroUpdateService.FORCE_UPDATE)
        sendBroadcast(intent)
        Log.d("ELWLOGS", "finish config $widgetID")
        finish()
    }

    /**
     * Asks for fine and coarse location only when coarse is not yet granted. The return value
     * reflects the grant state at the moment of the call, because the answer to the permission
     * dialog arrives later through the activity's permission callback.
     */
    fun checkPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 123);
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
}
