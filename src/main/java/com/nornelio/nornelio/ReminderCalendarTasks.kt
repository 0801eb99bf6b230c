package com.nornelio.nornelio

import android.content.Context
import android.content.SharedPreferences

import java.time.LocalDate
import java.time.YearMonth

import org.json.JSONObject

class ReminderCalendarTasks(context: Context) {
    private val prefs = context.getSharedPreferences("nornelio_home_widgets", Context.MODE_PRIVATE)

    fun counts(month: YearMonth): Map<LocalDate, Int> {
        val completions = splitList("calendarTodoCompleted")
        val schedules = splitList("calendarTodoSchedules").map(CalendarTodoSchedule::read)
        val workdayOverrides = calendarWorkdayOverrides(prefs)
        return (1..month.lengthOfMonth())
            .associate { day ->
                val date = month.atDay(day)
                // An index is skipped when its completion entry is "true" or its schedule reads as
                // null. A missing completion entry counts as open.
                date to schedules.indices.count { index ->
                    completions.getOrNull(index) != "true" &&
                        schedules[index]?.contains(date, workdayOverrides) == true
                }
            }
    }

    private fun splitList(key: String): List<String> = prefs.getString(key, "")
        .orEmpty()
        .split('\u001f')
}

/** The calendar's workday overrides by date; missing or malformed override JSON falls back to none. */
internal fun calendarWorkdayOverrides(prefs: SharedPreferences): Map<String, Boolean> =
    runCatching { JSONObject(prefs.getString("calendarWorkdayOverrides", "{}")!!) }
        .getOrElse { JSONObject() }
        .let { json -> json.keys().asSequence().associateWith(json::optBoolean) }
