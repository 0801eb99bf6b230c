/*
 * Helpers that choose which tasks the quadrant widget shows and how each task's due time is
 * labelled. The task data comes as parallel lists, where one index refers to the same task in ids,
 * titles, priorities, completed and eligible. A task whose priority is outside 3 down to 0, or
 * does not parse, lands in no group.
 */
package com.nornelio.nornelio

import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONObject

// Groups task indices by priority, highest priority first.
internal fun taskQuadrantIndices(
    ids: List<String>,
    titles: List<String>,
    priorities: List<String>,
    completed: List<String>,
    eligible: List<String>,
    todayIds: Set<String>,
    todayOnly: Boolean,
) = listOf(3, 2, 1, 0).map { priority ->
    ids.indices.filter { index ->
        ids[index].isNotBlank() &&
            index < titles.size &&
            priorities.getOrNull(index)?.toIntOrNull() == priority &&
            completed.getOrNull(index) != "true" &&
            eligible.getOrNull(index) == "true" &&
            (!todayOnly || ids[index] in todayIds)
    }
}

/**
 * Reads the first ten characters as an ISO date, and characters 12 to 16 as the time, so
 * "…T09:30…" gives "09:30". Raw text that is too short or cannot be parsed gets the no-date label.
 */
internal fun taskQuadrantTimeLabel(
    raw: String,
    today: LocalDate = LocalDate.now(),
) = runCatching { LocalDate.parse(raw.take(10)) }.getOrNull()?.let { date ->
    val time = raw.drop(11).take(5)
    when {
        // Overdue labels leave out the time and show only the month and day.
        date < today -> "已逾期 · ${date.monthValue}月${date.dayOfMonth}日"
        date == today -> "今天 $time"
        else -> "${date.monthValue}月${date.dayOfMonth}日 $time"
    }
} ?: "未设日期"

/**
 * Returns false for text that is not a JSON object. Otherwise a task matches today only when all
 * three checks below pass.
 */
internal fun taskQuadrantTodayMatches(
    source: String,
    schedule: String,
    workdays: Map<String, Boolean> = emptyMap(),
    now: LocalDateTime = LocalDateTime.now(),
) = source.runCatching { JSONObject(this) }.getOrNull()?.let { task ->
    val today = now.toLocalDate()
    // The checks are: startAt is missing, cannot be parsed, or is not after now; today's ISO date
    // is not in excludedDates, and a missing array passes; dueAt cannot be parsed, falls on or
    // before today, or the schedule contains today.
    runCatching { LocalDateTime.parse(task.optString("startAt")) }
        .getOrNull()?.takeIf { it > now } == null &&
        task.optJSONArray("excludedDates")?.let { dates ->
            (0 until dates.length()).none { dates.optString(it) == today.toString() }
        } != false &&
        (runCatching { LocalDate.parse(task.optString("dueAt").take(10)) }.
        getOrNull()?.let { due ->
        due <= today || CalendarTodoSchedule.read(schedule)
            ?.contains(today, workdays) == true
    } ?: true)
} == true
