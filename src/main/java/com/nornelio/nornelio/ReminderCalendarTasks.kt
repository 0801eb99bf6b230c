package com.nornelio.nornelio

import android.content.Context

import java.time.LocalDate
import java.time.YearMonth

import org.json.JSONObject

class ReminderCalendarTasks(context: Context) {
    private val prefs = context.getSharedPreferences("nornelio_home_widgets", Context.MODE_PRIVATE)

    /**
     * Every day of the month gets an entry, zero included. A schedule counts on a day when it
     * covers that date and is not marked completed.
     */
    fun counts(month: YearMonth): Map<LocalDate, Int> {
        // Completions and schedules are parallel lists matched by index. A missing completion
        // entry counts as not completed.
        val naturalCompletions = splitList("calendarTodoCompleted")
        val schedules = splitList("calendarTodoSchedules").map(CalendarTodoSchedule.Companion::read)
        // Missing or malformed override JSON falls back to no overrides.
        val workdayOverrides = runCatching {
            JSONObject(prefs.getString("calendarWorkdayOverrides", "{}")!!)
        }
            .getOrElse { JSONObject() }
            .let { json -> json.keys().asSequence().associateWith(json::optBoolean) }
        return (1..month.lengthOfMonth())
            .associate { day ->
                val date = month.atDay(day)
                date to schedules.indices.count { index ->
                    naturalCompletions.getOrNull(index) != "true" &&
                        schedules[index]?.contains(date, workdayOverrides) == true
                }
            }
    }

    /**
     * Entries are split on U+001F. An absent key yields one empty string, not an empty list.
     */
    private fun splitList(key: String): List<String> = prefs.getString(key, "")
        .orEmpty()
        .split('\u001f')
}
