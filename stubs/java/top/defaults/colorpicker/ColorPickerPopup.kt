// Stand-in for the top.defaults colorpicker library, which no registry here serves: a plain
// dialog with a slider for each channel, a swatch of the colour and its value, and OK/cancel
// buttons. Only the members the configure screen calls are here.
package top.defaults.colorpicker

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

class ColorPickerPopup private constructor(private val builder: Builder) {

    interface ColorPickerObserver {
        fun onColorPicked(color: Int)
        fun onColor(color: Int, fromUser: Boolean)
    }

    class Builder(internal val context: Context) {
        internal var initialColor = Color.GRAY
        internal var enableBrightness = true
        internal var enableAlpha = false
        internal var okTitle = "OK"
        internal var cancelTitle = "Cancel"
        internal var showIndicator = true
        internal var showValue = true

        fun initialColor(color: Int) = apply { initialColor = color }
        fun enableBrightness(enable: Boolean) = apply { enableBrightness = enable }
        fun enableAlpha(enable: Boolean) = apply { enableAlpha = enable }
        fun okTitle(title: String) = apply { okTitle = title }
        fun cancelTitle(title: String) = apply { cancelTitle = title }
        fun showIndicator(show: Boolean) = apply { showIndicator = show }
        fun showValue(show: Boolean) = apply { showValue = show }
        fun build() = ColorPickerPopup(this)
    }

    /**
     * parent is ignored here: the library anchors its popup window to that view, while this stub
     * opens a dialog on the builder's context.
     */
    fun show(parent: View, observer: ColorPickerObserver) {
        val b = builder
        val layout = LinearLayout(b.context)
        layout.orientation = LinearLayout.VERTICAL
        val swatch = View(b.context)
        swatch.minimumHeight = 48
        val value = TextView(b.context)
        // Alpha, red, green, blue; brightness scales red, green and blue together.
        val channels = intArrayOf(Color.alpha(b.initialColor), Color.red(b.initialColor),
                Color.green(b.initialColor), Color.blue(b.initialColor))
        val sliders = channels.map { SeekBar(b.context).apply { max = 255; progress = it } }
        val brightness = SeekBar(b.context).apply { max = 100; progress = 100 }
        fun color(): Int {
            val k = brightness.progress / 100f
            val a = if (b.enableAlpha) sliders[0].progress else 255
            return Color.argb(a, (sliders[1].progress * k).toInt(), (sliders[2].progress * k).toInt(),
                    (sliders[3].progress * k).toInt())
        }
        fun refresh(fromUser: Boolean) {
            swatch.setBackgroundColor(color())
            value.text = String.format("#%08X", color())
            observer.onColor(color(), fromUser)
        }
        if (b.showIndicator) layout.addView(swatch)
        if (b.showValue) layout.addView(value)
        sliders.forEachIndexed { i, s -> if (i > 0 || b.enableAlpha) layout.addView(s) }
        if (b.enableBrightness) layout.addView(brightness)
        (sliders + brightness).forEach {
            it.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) = refresh(fromUser)
                override fun onStartTrackingTouch(bar: SeekBar) {}
                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
        }
        refresh(false)
        AlertDialog.Builder(b.context)
                .setView(layout)
                .setPositiveButton(b.okTitle) { _, _ -> observer.onColorPicked(color()) }
                .setNegativeButton(b.cancelTitle, null)
                .show()
    }
}
