package com.nornelio.nornelio

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import java.time.LocalDate
import java.time.YearMonth
import java.util.Calendar

import org.json.JSONObject

class ReminderCalendarView(
    context: Context,
    initialTime: Long,
    private val palette: JSONObject,
    private val onDateChanged: (LocalDate) -> Unit,
) : LinearLayout(context) {
    /**
     * Converts dp to whole pixels by truncation; for example, 48 at density 2.75 gives 132.
     */
    private val dp = { value: Int -> (value * resources.displayMetrics.density).toInt() }
    /**
     * A font scale below 1 is treated as 1, so scaled cell heights never shrink. At 1.5 or more,
     * the header controls move to their own row.
     */
    private val scale = resources.configuration.fontScale.coerceAtLeast(1f)
    /**
     * Palette colours are read as longs because ARGB values such as 0xFF000000 exceed Int range;
     * toInt keeps the same 32 bits.
     */
    private val onSurface = palette.optLong("onSurface", 0xFF000000).toInt()
    private val onSurfaceVariant = palette.optLong("secondary", onSurface.toLong()).toInt()
    private val primary = palette.optLong("primary", onSurface.toLong()).toInt()
    private val onPrimary = palette.optLong("onPrimary", 0xFFFFFFFF).toInt()
    /**
     * Captured once when the view is built. Both the enabled date range and the underlined day use
     * this value.
     */
    private val minDate = LocalDate.now()
    private val maxDate = minDate.plusYears(10)
    /**
     * Converts the millisecond time to a date in the default time zone. Calendar months are
     * 0-based, hence the +1.
     */
    private var selectedDate: LocalDate = Calendar.getInstance().run {
        timeInMillis = initialTime
        LocalDate.of(get(Calendar.YEAR), get(Calendar.MONTH) + 1, get(Calendar.DAY_OF_MONTH))
    }
    private var visibleMonth = YearMonth.from(selectedDate)
    private val tasks = ReminderCalendarTasks(context)
    /**
     * Null when the icon font asset cannot be loaded; the arrow buttons then fall back to the
     * default typeface.
     */
    private val widgetIcons = runCatching {
        Typeface.createFromAsset(
            context.assets,
            "flutter_assets/assets/fonts/NornelioIcons.ttf",
        )
    }.getOrNull()

    init {
        orientation = VERTICAL
        tag = "reminder-calendar"
        // Runs after every property above is initialised, since drawMonth reads all of them.
        drawMonth()
    }

    private fun label(value: String, size: Float, color: Int) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            gravity = Gravity.CENTER
            includeFontPadding = false
        }

    private fun action(value: String, description: String, enabled: Boolean = true, click: () -> Unit) =
        Button(context).apply {
            text = value
            textSize = 16f
            setTextColor(primary)
            isAllCaps = false
            // Arrow labels are replaced by icon-font code points and tinted with the secondary
            // colour. Other buttons keep the primary colour.
            if (value == "‹" || value == "›") {
                text = if (value == "‹") "\ue917" else "\ue918"
                typeface = widgetIcons ?: Typeface.DEFAULT
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21f)
                setTextColor(onSurfaceVariant)
            }
            contentDescription = description
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.3f
            minWidth = 0
            minimumWidth = 0
            minHeight = dp(48)
            minimumHeight = dp(48)
            setPadding(0, 0, 0, 0)
            background = ColorDrawable(Color.TRANSPARENT)
            setOnClickListener { click() }
        }

    /**
     * The visible month follows the chosen date, so "today" jumps back to the current month from
     * anywhere.
     */
    private fun select(date: LocalDate) {
        selectedDate = date
        visibleMonth = YearMonth.from(date)
        onDateChanged(date)
        drawMonth()
    }

    private fun drawMonth() {
        // Every redraw discards and recreates all children, so no view from an earlier draw stays
        // attached.
        removeAllViews()
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        val title = label(
            "${visibleMonth.year}年 ${visibleMonth.monthValue}月",
            16f,
            primary,
        ).apply {
            tag = "reminder-calendar-month"
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(5), 0, 0, 0)
        }
        header.addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val controls = LinearLayout(context).apply {
            gravity = Gravity.END
        }
        controls.addView(
            action("‹", "上个月", visibleMonth.minusMonths(1).atEndOfMonth() >= minDate) {
                visibleMonth = visibleMonth.minusMonths(1)
                drawMonth()
            },
            LayoutParams(dp(44), dp(48)),
        )
        controls.addView(
            action("今", "回到今天") { select(LocalDate.now()) },
            LayoutParams(dp(44), dp(48)),
        )
        controls.addView(
            action("›", "下个月", visibleMonth.plusMonths(1).atDay(1) <= maxDate) {
                visibleMonth = visibleMonth.plusMonths(1)
                drawMonth()
            },
            LayoutParams(dp(44), dp(48)),
        )
        // With large fonts, the title and the three 44dp buttons get separate rows instead of
        // sharing one 52dp row.
        if (scale >= 1.5f) {
            addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(controls, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)).apply {
                gravity = Gravity.END
            })
        } else {
            header.addView(controls)
            addView(header, LayoutParams(LayoutParams.MATCH_PARENT, dp(52)))
        }

        val weekdays = LinearLayout(context)
        "一二三四五六日".forEach { day ->
            weekdays.addView(
                label(day.toString(), 13f, onSurfaceVariant),
                LayoutParams(0, dp((29 * scale).toInt()), 1f),
            )
        }
        addView(weekdays)

        val countsByDate = tasks.counts(visibleMonth)
        // Monday-first offset: DayOfWeek value 1 (Monday) gives 0 leading blanks and 7 (Sunday)
        // gives 6.
        val firstOffset = visibleMonth.atDay(1).dayOfWeek.value - 1
        // Rounds up to whole weeks. For example, a 31-day month starting on Sunday has offset 6,
        // so (6 + 31 + 6) / 7 = 6 rows.
        val weeks = (firstOffset + visibleMonth.lengthOfMonth() + 6) / 7
        repeat(weeks) { week ->
            val row = LinearLayout(context)
            repeat(7) { column ->
                val day = week * 7 + column - firstOffset + 1
                val cellHeight = dp((48 * scale).toInt())
                val cell = LinearLayout(context).apply { orientation = VERTICAL; gravity = Gravity.CENTER }
                row.addView(cell, LayoutParams(0, cellHeight, 1f))
                // Padding cells are still added, empty, so every row keeps seven equal-width
                // columns.
                if (day !in 1..visibleMonth.lengthOfMonth()) return@repeat
                val date = visibleMonth.atDay(day)
                val enabled = date >= minDate && date <= maxDate
                val selected = date == selectedDate
                val count = countsByDate[date] ?: 0
                cell.tag = "reminder-day-$date"
                cell.isEnabled = enabled
                cell.isSelected = selected
                cell.contentDescription =
                    "${date.monthValue}月${day}日，${count}项未完成待办"
                cell.isClickable = enabled
                cell.isFocusable = enabled
                cell.alpha = if (enabled) 1f else 0.3f
                cell.background = GradientDrawable().apply {
                    setColor(if (selected) primary else Color.TRANSPARENT)
                    cornerRadius = dp(14).toFloat()
                }
                val number = label(
                    day.toString(),
                    16f,
                    if (selected) onPrimary else onSurface,
                )
                // Today's number is underlined unless it is selected; a selected day shows the
                // filled primary background instead.
                if (date == minDate && !selected) {
                    number.paintFlags = number.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                }
                cell.addView(number)
                val marker = LinearLayout(context).apply { gravity = Gravity.CENTER }
                if (count > 0 && enabled) {
                    val markerColor = when {
                        count <= 3 -> palette.optLong("success", 0xFF287D56).toInt()
                        count <= 6 -> palette.optLong("warning", 0xFF9C7400).toInt()
                        else -> palette.optLong("error", 0xFFD53E42).toInt()
                    }
                    val dot = View(context).apply {
                        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(markerColor) }
                    }
                    marker.addView(dot, LayoutParams(dp(4), dp(4)).apply { rightMargin = dp(3) })
                    marker.addView(label(count.toString(), 10f, if (selected) onPrimary else onSurfaceVariant))
                }
                // The marker row is added even when it is empty, so every day number sits at the
                // same height within its cell.
                cell.addView(marker, LayoutParams(LayoutParams.MATCH_PARENT, dp((13 * scale).toInt())))
                cell.setOnClickListener { select(date) }
            }
            addView(row)
        }
    }
}
