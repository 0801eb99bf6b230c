/*
 * Reads habit data kept in shared preferences as separator-joined parallel lists, where one
 * position across all the lists describes one habit, and turns it into a week of cells per habit
 * for a home-screen widget. habitWeeklyWidgetItems splits the lists and rebuilds each habit's
 * schedule through habitWidgetSchedule. It then builds one cell for each day, Monday to Sunday, of
 * the week chosen by the widget's stored offset. cellDescription gives each cell a text for its
 * state, and the service hands rows to HabitWideRemoteViewsFactory.
 */
package com.nornelio.nornelio

import android.content.Intent
import android.content.SharedPreferences
import android.widget.RemoteViewsService
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar
import java.util.Locale

private const val HABIT_WIDE_WIDGET_PREFS = "nornelio_home_widgets"

private const val HABIT_WIDE_WIDGET_KIND = "habit_wide"

private const val HABIT_WIDE_WIDGET_ACTION = "widgetAction"

private const val HABIT_WIDE_WIDGET_SEPARATOR = "\u001F"

private const val HABIT_WIDE_WEEK_OFFSET = "habitWeekOffset_"

/**
 * Returns the habit's entry at position index in the list under key, or an empty string when the
 * key is missing or the list is shorter.
 */
private fun habitWidgetScheduleStored(prefs: SharedPreferences, index: Int, key: String): String =
    splitHabitWideWidgetValues(prefs.getString(key, "")).getOrNull(index).orEmpty()

/**
 * Parses a comma list such as "1,3,5" into {1, 3, 5}; items that are not numbers are dropped, so a
 * missing entry gives an empty set.
 */
private fun habitWidgetScheduleSelected(
    prefs: SharedPreferences,
    index: Int,
    key: String,
): Set<Int> = habitWidgetScheduleStored(prefs, index, key)
    .split(',')
    .mapNotNull(String::toIntOrNull)
    .toSet()

fun habitWidgetSchedule(prefs: SharedPreferences, index: Int): ReviewHabit =
    ReviewHabit(
        id = habitWidgetScheduleStored(prefs, index, "habitIds"),
        name = habitWidgetScheduleStored(prefs, index, "habitNames"),
        created = runCatching {
            // A missing or malformed date falls back to LocalDate.MIN instead of throwing.
            LocalDate.parse(habitWidgetScheduleStored(prefs, index, "habitCreatedDates"))
        }.getOrDefault(LocalDate.MIN),
        schedule = habitWidgetScheduleStored(prefs, index, "habitScheduleTypes"),
        weekdays = habitWidgetScheduleSelected(prefs, index, "habitWeekdays"),
        monthDays = habitWidgetScheduleSelected(prefs, index, "habitMonthDays"),
        interval = habitWidgetScheduleStored(prefs, index, "habitRepeatIntervals")
            .toIntOrNull()
            ?: 1,
        repeatUnit = habitWidgetScheduleStored(prefs, index, "habitRepeatUnits"),
    )

private fun splitHabitWideWidgetValues(value: String?): List<String> =
    if (value.isNullOrEmpty()) emptyList() else value.split(HABIT_WIDE_WIDGET_SEPARATOR)

internal fun habitWeeklyWidgetItems(prefs: SharedPreferences, widgetId: Int): List<HabitWeeklyWidgetItem> {
    val ids = splitHabitWideWidgetValues(prefs.getString("habitIds", ""))
    val names = splitHabitWideWidgetValues(prefs.getString("habitNames", ""))
    val iconPaths = splitHabitWideWidgetValues(prefs.getString("habitIconImagePaths", ""))
    val colors = splitHabitWideWidgetValues(prefs.getString("habitColorValues", ""))
    val modes = splitHabitWideWidgetValues(prefs.getString("habitRecordModes", ""))
    val targets = splitHabitWideWidgetValues(prefs.getString("habitTargetValues", ""))
    val valueKeys = splitHabitWideWidgetValues(prefs.getString("habitValueKeys", ""))
    val valueNumbers = splitHabitWideWidgetValues(prefs.getString("habitValues", ""))
    // Builds a map from "id|date" keys to numbers; a key with no matching number, or one that
    // doesn't parse, is left out.
    val values = valueKeys.mapIndexedNotNull { index, key ->
        valueNumbers.getOrNull(index)?.toDoubleOrNull()?.let { key to it }
    }.toMap()
    val doneKeys = splitHabitWideWidgetValues(prefs.getString("habitDoneKeys", "")).toSet()
    // Clamped to zero or less, so the widget can page back to past weeks but never forward.
    val offset = prefs.getInt(HABIT_WIDE_WEEK_OFFSET + widgetId, 0).coerceAtMost(0)
    val days = habitWeeklyDays(offset).map(::habitWeeklyDateKey)
    // Dates are zero-padded yyyy-MM-dd strings, so the plain string comparison against today
    // further down orders them like real dates.
    val today = habitWeeklyDateKey(Calendar.getInstance())
    return ids.indices.mapNotNull { index ->
        val id = ids[index]
        val title = names.getOrNull(index).orEmpty()
        // Skips habits with no id or no name, so the returned list can be shorter than ids.
        if (id.isBlank() || title.isBlank()) return@mapNotNull null
        // Any mode other than "completion", including a missing one, counts as quantitative.
        val quantitative = modes.getOrNull(index) != "completion"
        val target = targets.getOrNull(index)?.toDoubleOrNull() ?: 1.0
        val habit = habitWidgetSchedule(prefs, index)
        HabitWeeklyWidgetItem(
            habitId = id,
            name = title,
            iconImagePath = iconPaths.getOrNull(index).orEmpty(),
            color = colors.getOrNull(index)?.toLongOrNull()?.toInt(),
            cells = days.map { day ->
                val key = "$id|$day"
                val value = values[key] ?: 0.0
                val done = key in doneKeys
                // The day key is in ISO form, so LocalDate.parse reads it straight back.
                val scheduled = habit.scheduledOn(LocalDate.parse(day))
                HabitWeeklyCell(
                    dateKey = day,
                    valueText = when {
                        done -> "✓"
                        quantitative && value > 0.0 -> habitWeeklyNumber(value)
                        else -> ""
                    },
                    done = done,
                    scheduled = scheduled,
                    enabled = day <= today && scheduled,
                    quantitative = quantitative,
                    target = target,
                    value = value,
                )
            },
        )
    }
}

/**
 * Builds seven calendars at midnight, from Monday through Sunday of the current week moved by
 * offset weeks.
 */
private fun habitWeeklyDays(offset: Int): List<Calendar> {
    val start = Calendar.getInstance().apply {
        firstDayOfWeek = Calendar.MONDAY
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // Step back to the Monday of the current week.
        add(Calendar.DATE, -((get(Calendar.DAY_OF_WEEK) + 5) % 7))
        // For example, offset -1 gives the Monday one week earlier.
        add(Calendar.WEEK_OF_YEAR, offset)
    }
    return List(7) { (start.clone() as Calendar).apply { add(Calendar.DATE, it) } }
}

private fun habitWeeklyDateKey(calendar: Calendar): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)

/**
 * Drops a zero fraction, so 3.0 shows as "3" and 2.5 stays "2.5".
 */
private fun habitWeeklyNumber(value: Double): String =
    if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()

internal fun cellDescription(cell: HabitWeeklyCell): String =
    when {
        // The checks run in order, so an unscheduled day gets its text even when it is done, and a
        // disabled day never reaches the done or count texts.
        !cell.scheduled -> if (cell.done) "已完成，无需打卡" else "无需打卡"
        !cell.enabled -> "不在打卡范围"
        cell.done -> "撤销打卡"
        cell.quantitative -> "当前 ${habitWeeklyNumber(cell.value)}/${habitWeeklyNumber(cell.target)}，增加 1 次"
        else -> "完成打卡"
    }

/** Serves the list rows of the widget below API 31. */
class HabitWideRemoteViewsService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        HabitWideRemoteViewsFactory(applicationContext, intent)
}
