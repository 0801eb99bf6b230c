/*
 * Decides whether a calendar day falls in a monthly-repeating to-do, which read builds from JSON.
 * Each period moves the start and due dates forward by interval months. Repetition stops after
 * count occurrences or once a start passes endDate. Without a startDate each period is the due day
 * alone; with one, it spans start through due.
 */
package com.nornelio.nornelio

import java.time.LocalDate
import org.json.JSONObject

data class CalendarTodoMonthlySchedule(
    val dueDate: LocalDate,
    val startDate: LocalDate?,
    val interval: Long,
    val occurrence: Int,
    val count: Int?,
    val endDate: LocalDate?,
    val excludedDates: Set<LocalDate>,
) {
    fun contains(key: String): Boolean {
        val selected = LocalDate.parse(key)
        // The key must be an ISO date such as 2024-03-05, and a key that cannot be parsed throws
        // rather than returning false.
        if (selected in excludedDates || selected < (startDate ?: dueDate)) return false
        var start = startDate ?: dueDate
        var due = dueDate
        var current = occurrence
        // plusMonths clamps to month ends: a due date of Jan 31 with interval 1 becomes Feb 29 in
        // 2024, then Mar 29, and never returns to the 31st.
        while (selected > due) {
            if (count != null && current >= count) return false
            start = start.plusMonths(interval)
            due = due.plusMonths(interval)
            current += 1
            if (endDate != null && start > endDate) return false
        }
        if (startDate == null) {
            if (count != null && current > count) return false
            if (endDate != null && selected > endDate) return false
        }
        return selected >= start && start !in excludedDates
    }

    companion object {
        fun read(source: String): CalendarTodoMonthlySchedule? { return try {
            val value = JSONObject(source)
            val interval = value.getLong("interval")
            // With a zero or negative interval, the loop in contains would never move past the
            // selected date.
            if (interval <= 0) return null
            val excluded = value.getJSONArray("excludedDates")
            CalendarTodoMonthlySchedule(
                dueDate = LocalDate.parse(value.getString("dueDate")),
                startDate = if (value.has("startDate")) LocalDate.parse(value.getString("startDate")) else null,
                interval = interval,
                occurrence = value.getInt("occurrence"),
                count = if (value.has("count")) value.getInt("count") else null,
                endDate = if (value.has("endDate")) LocalDate.parse(value.getString("endDate")) else null,
                excludedDates = (0 until excluded.length()).map { LocalDate.parse(excluded.getString(it)) }.toSet(),
            )
        } catch (e: Exception) {
            null
        } }
    }
}
