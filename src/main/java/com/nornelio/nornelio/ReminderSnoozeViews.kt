/*
 * Builds two snooze views in code from a JSON palette: a column of preset choice buttons, and a
 * custom picker that joins a ReminderCalendarView to a ReminderDateTimeWheel. Preset times come
 * from ReminderPopupActivity.snoozeTime and are worked out once, when the column is built, so the
 * labels do not move while it is shown. In the picker, the wheel's callback is what updates the
 * selection: a calendar tap only passes the date on to the wheel. The wheel's callback then
 * refreshes the summary, the local selection and onChange, and confirm reports that same
 * selection. Every interactive view gets a fixed string tag.
 */
package com.nornelio.nornelio

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import java.util.Calendar

import org.json.JSONObject

/**
 * The snooze choices and the custom date-and-time picker shared by the reminder popup and the
 * habit review overlay.
 */
internal object ReminderSnoozeViews {
    /** Labels of the choices ReminderPopupActivity.snoozeTime knows, by choice number. */
    private val LABELS = listOf("15 分钟后", "30 分钟后", "1 小时后", "3 小时后", "明天此时", "下午 3 点", "下个整点", "自定义时间")

    /**
     * One button per choice 0..7; all but the custom one (7) show the time it gives. Compact rows
     * put the label and the time on one line.
     */
    fun choices(context: Context, palette: JSONObject, compact: Boolean = false, onChoice: (Int) -> Unit): View {
        val colors = Colors(palette)
        // The converter truncates toward zero. At density 2.75, dp(16) is 44 px.
        val dp = dp(context)
        // One shared instant keeps every label, and every today-or-other-day decision, consistent
        // with the others.
        val now = System.currentTimeMillis()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = "reminder-snooze-choices"
            // A choice's position in LABELS is also the number passed to snoozeTime and to
            // onChoice.
            LABELS.forEachIndexed { choice, label ->
                val time = if (choice == 7) "" else format(ReminderPopupActivity.snoozeTime(choice, now), now)
                // A compact row reads as one line, "label · 10:45". Otherwise the time sits on a
                // second line under the label.
                val text = when {
                    time.isEmpty() -> label
                    compact -> "$label · $time"
                    else -> "$label\n$time"
                }
                addView(
                    button(context, text, colors.onSurface, colors.primary).apply {
                        tag = "reminder-snooze-$choice"
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        setPadding(dp(16), dp(if (compact) 8 else 10), dp(16), dp(if (compact) 8 else 10))
                        // Each listener captures its own loop value, so each button reports its
                        // own choice number.
                        setOnClickListener { onChoice(choice) }
                    },
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) },
                )
            }
        }
    }

    /**
     * A month calendar over an hour and minute wheel. Picking a day or turning a wheel reports the
     * new time to onChange; the buttons cancel or confirm the time shown.
     */
    fun customPicker(
        context: Context,
        initial: Long,
        palette: JSONObject,
        onChange: (Long) -> Unit,
        onCancel: () -> Unit,
        onConfirm: (Long) -> Unit,
    ): View {
        val colors = Colors(palette)
        val dp = dp(context)
        // Zeroing seconds and millis keeps the selection on a whole minute. An initial
        // 10:45:37.500 becomes 10:45:00.000.
        var selected = Calendar.getInstance().apply {
            timeInMillis = initial
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val summary = TextView(context).apply {
            textSize = 16f
            setTextColor(colors.secondary)
            gravity = Gravity.CENTER
            tag = "reminder-custom-time"
            text = format(selected, System.currentTimeMillis())
        }
        // After setup, only this callback changes selected. The confirm button and the summary
        // both follow it.
        val wheel = ReminderDateTimeWheel(context, selected, palette) { time ->
            selected = time
            // Each change is formatted against the current clock, so the date is dropped only when
            // the picked day is the real current day.
            summary.text = format(time, System.currentTimeMillis())
            onChange(time)
        }
        val calendar = ReminderCalendarView(context, selected, palette) { date ->
            wheel.selectDate(date.year, date.monthValue - 1, date.dayOfMonth)
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = "reminder-custom-picker"
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = GradientDrawable().apply {
                setColor(colors.surface)
                cornerRadius = dp(16).toFloat()
            }
            addView(TextView(context).apply {
                text = "选择提醒时间"
                textSize = 20f
                setTextColor(colors.onSurface)
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
            })
            addView(summary)
            addView(calendar)
            addView(wheel)
            addView(LinearLayout(context).apply {
                // Zero width with equal weight splits the row evenly, and confirm's left margin
                // makes the gap between the two buttons.
                addView(
                    button(context, "取消", colors.primary, colors.primary).apply {
                        tag = "reminder-custom-cancel"
                        setOnClickListener { onCancel() }
                    },
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
                )
                addView(
                    button(context, "确定", colors.primary, colors.primary).apply {
                        tag = "reminder-custom-confirm"
                        // The lambda reads selected at click time, so it reports the latest wheel
                        // value, not the initial one.
                        setOnClickListener { onConfirm(selected) }
                    },
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(8) },
                )
            })
        }
    }

    /** Palette colours are ARGB longs, read with the same defaults as the popup. */
    private class Colors(palette: JSONObject) {
        /**
         * Reading longs lets ARGB values above Int.MAX_VALUE parse. toInt keeps the low 32 bits,
         * so 0xFFFFFFFF becomes -1, which is opaque white as an Int.
         */
        val surface = palette.optLong("surface", 0xFFFFFFFF).toInt()
        val onSurface = palette.optLong("onSurface", 0xFF000000).toInt()
        /**
         * Secondary and primary default to the resolved onSurface, so a palette with only
         * onSurface tints everything with that one colour.
         */
        val secondary = palette.optLong("secondary", onSurface.toLong()).toInt()
        val primary = palette.optLong("primary", onSurface.toLong()).toInt()
    }

    /**
     * Returns a converter that reads the density each time it is called.
     */
    private fun dp(context: Context) = { value: Int -> (value * context.resources.displayMetrics.density).toInt() }

    /** "HH:mm" today, "M月d日 HH:mm" on another day. */
    private fun format(time: Long, now: Long): String {
        // The "yyyyMMdd" strings compare calendar days in the default time zone, so 23:59 and
        // 00:01 the next morning count as different days.
        val day = { millis: Long -> DateFormat.format("yyyyMMdd", millis).toString() }
        return DateFormat.format(if (day(time) == day(now)) "HH:mm" else "M月d日 HH:mm", time).toString()
    }

    /** A flat button with a light wash of the accent colour behind its text. */
    private fun button(context: Context, label: String, textColor: Int, accent: Int): Button {
        val dp = dp(context)
        return Button(context).apply {
            text = label
            textSize = 16f
            isAllCaps = false
            setTextColor(textColor)
            // Both the TextView and the View minimum are set, because either one alone could let
            // the button measure shorter than 48dp.
            minHeight = dp(48)
            minimumHeight = dp(48)
            // Clearing the animator removes the default press elevation, so the button stays flat.
            stateListAnimator = null
            background = GradientDrawable().apply {
                // Keeps the accent's RGB and sets the alpha to 0x1A, about 10%. For example,
                // 0xFF3366CC becomes 0x1A3366CC.
                setColor(accent and 0x00FFFFFF or 0x1A000000)
                cornerRadius = dp(10).toFloat()
            }
        }
    }
}
