/*
 * Builds a vertical hour-and-minute picker that edits one shared Calendar and reports each change
 * as epoch milliseconds. A row of unit labels sits on top. Below it is a swipe area: a tinted
 * highlight band behind two NumberPicker columns, and each column is covered at its centre by a
 * bold TextView showing the selected value. A wheel change writes its field into selectedTime,
 * refreshes that overlay and calls onChanged. selectDate changes the date fields of the same
 * Calendar and reports the result the same way. Colours come from a JSON palette of ARGB numbers.
 */
package com.nornelio.nornelio

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

import androidx.core.graphics.ColorUtils

import java.util.Calendar

import org.json.JSONObject

internal class ReminderDateTimeWheel(
    context: Context,
    initialTime: Long,
    palette: JSONObject,
    private val onChanged: (Long) -> Unit
) : LinearLayout(context) {
    /**
     * Seconds and milliseconds are zeroed, so every reported time is a whole minute. The wheels,
     * their overlays and selectDate all read or write this one instance.
     */
    private val selectedTime = Calendar.getInstance().apply {
        timeInMillis = initialTime
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    /**
     * Converts dp to pixels and truncates the result, for example 26 dp at density 2.625 gives
     * 68.25, which becomes 68 px.
     */
    private val dp = { value: Int -> (value * resources.displayMetrics.density).toInt() }
    /**
     * optLong then toInt keeps the low 32 bits, so palette entries are read as 0xAARRGGBB.
     * Secondary and primary fall back to the text colour.
     */
    private val textColor = palette.optLong("onSurface", 0xFF000000L).toInt()
    private val secondary = palette.optLong("secondary", textColor.toLong()).toInt()
    private val primary = palette.optLong("primary", textColor.toLong()).toInt()
    /**
     * Takes primary's RGB with alpha 0x16 and blends it over the surface colour. The highlight
     * band and the digit overlays share this one tint.
     */
    private val wash = ColorUtils.compositeColors(
        (primary and 0x00FFFFFF) or 0x16000000,
        palette.optLong("surface", 0xFFFFFFFFL).toInt()
    )

    init {
        // The multiplier is clamped to at least 1, so a larger font scale makes the wheels taller
        // and a smaller one never makes them shorter.
        val scale = resources.configuration.fontScale.coerceAtLeast(1f)
        orientation = VERTICAL
        tag = "reminder-date-time-wheel"

        val units = LinearLayout(context).apply { gravity = Gravity.CENTER }
        // The 78 dp label columns and the 26 dp spacer match the picker columns and the colon
        // column below, so each label lines up over its wheel.
        listOf("时", "分").forEachIndexed { index, unit ->
            if (index > 0) units.addView(View(context), LayoutParams(dp(26), 1))
            units.addView(TextView(context).apply {
                text = unit; textSize = 11f; setTextColor(secondary); gravity = Gravity.CENTER
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LayoutParams(dp(78), WRAP_CONTENT))
        }; addView(units, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) })

        // Example: with fontScale 1.3 and density 2, 130×1.3 truncates to 169 and gives 338 px,
        // and 42×1.3 truncates to 54 and gives 108 px.
        val pickerHeight = dp((130 * scale).toInt()); val selectionHeight = dp((42 * scale).toInt())
        val swipeArea = FrameLayout(context)
        val highlight = View(context).apply {
            background = GradientDrawable().apply { setColor(wash); cornerRadius = dp(10).toFloat() }
        }; swipeArea.addView(highlight, FrameLayout.LayoutParams(MATCH_PARENT, selectionHeight, Gravity.CENTER))

        val row = LinearLayout(context).apply { gravity = Gravity.CENTER }
        listOf(Calendar.HOUR_OF_DAY to "时", Calendar.MINUTE to "分").forEachIndexed { index, (field, label) ->
            if (index > 0) row.addView(TextView(context).apply {
                text = ":"; textSize = 24f; setTextColor(textColor); gravity = Gravity.CENTER
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LayoutParams(dp(26), MATCH_PARENT))
            val display = TextView(context).apply {
                text = "%02d".format(selectedTime.get(field)); textSize = 24f; setTextColor(textColor)
                setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
                setBackgroundColor(wash); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            // The wheel wraps from 59 back to 0, and changing MINUTE through Calendar.set does not
            // carry into HOUR_OF_DAY.
            val picker = NumberPicker(context).apply {
                minValue = 0; maxValue = if (field == Calendar.HOUR_OF_DAY) 23 else 59
                this.value = selectedTime.get(field)
                wrapSelectorWheel = true; contentDescription = label; tag = "reminder-wheel-$label"
                // Keeps the picker's inner EditText from taking focus, so no keyboard opens.
                descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                setFormatter { value -> "%02d".format(value) }
                val pickerTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 21f, resources.displayMetrics)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setTextColor(secondary); textSize = pickerTextSize; setSelectionDividerHeight(0)
                } else {
                    // Older releases have no public API for this; the hidden fields may be absent.
                    try {
                        NumberPicker::class.java.getDeclaredField("mSelectorWheelPaint")
                            .apply { isAccessible = true }.get(this)
                            .let { it as Paint }.apply { color = secondary; textSize = pickerTextSize }
                        NumberPicker::class.java.getDeclaredField("mSelectionDivider")
                            .apply { isAccessible = true }.set(this, null)
                    } catch (ignored: Throwable) { }
                }
                // Hides the picker's own editable centre so that only the bold overlay shows the
                // selected value.
                for (index in 0 until childCount) (getChildAt(index) as? EditText)?.apply {
                    visibility = View.INVISIBLE; background = null; isCursorVisible = false
                }
                // Updates the shared Calendar first, so the value passed to onChanged already
                // includes the other wheel's field and the date.
                setOnValueChangedListener { _, _, newValue ->
                    selectedTime.set(field, newValue); display.text = "%02d".format(newValue)
                    onChanged(selectedTime.timeInMillis)
                }
            }
            // Stacks the wheel and its centred overlay in one frame. The overlay's height equals
            // the highlight band, so they line up.
            row.addView(FrameLayout(context).apply {
                addView(picker, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                addView(display, FrameLayout.LayoutParams(MATCH_PARENT, selectionHeight, Gravity.CENTER))
            }, LayoutParams(dp(78), pickerHeight))
        }
        swipeArea.addView(row, FrameLayout.LayoutParams(MATCH_PARENT, pickerHeight))
        addView(swipeArea, LayoutParams(MATCH_PARENT, pickerHeight).apply { bottomMargin = dp(10) })
    }

    fun selectDate(year: Int, month: Int, day: Int) {
        // Sets the date fields and keeps the chosen hour and minute. It reports the new time even
        // when no wheel has moved.
        selectedTime.set(Calendar.DAY_OF_MONTH, 1); selectedTime.set(year, month, day); onChanged(selectedTime.timeInMillis)
    }
}
