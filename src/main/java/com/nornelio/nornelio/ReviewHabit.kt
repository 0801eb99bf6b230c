/*
 * Decides whether a habit falls due on a given date and whether logged values count as done.
 * scheduledOn matches the schedule string against the date, completed judges one value against
 * mode, direction and bounds, and weekCompleted counts completed values from Monday up to the
 * given day for "weekly_count" habits, reusing completed for each entry.
 */
package com.nornelio.nornelio

import java.time.LocalDate
import java.time.temporal.ChronoUnit

data class ReviewHabit(
    val id: String,
    val name: String,
    val created: LocalDate,
    val schedule: String = "daily",
    val weekdays: Set<Int> = (1..7).toSet(),
    val monthDays: Set<Int> = emptySet(),
    val interval: Int = 1,
    val repeatUnit: String = "",
    val mode: String = "completion",
    val target: Double = 1.0,
    val direction: String = "higher",
    val upper: Double? = null,
    val weeklyTargetDays: Int = 3,
    val iconName: String = "",
) {
    /**
     * Dates before created are never due; any schedule string not listed, including "daily" and
     * "weekly_count", is due every day.
     */
    fun scheduledOn(day: LocalDate): Boolean {
        if (day < created) return false
        val every = interval.coerceIn(1, 999)
        // Clamps the creation day to the month length: a habit created on the 31st falls on the
        // 30th in a 30-day month.
        val anchorDay = minOf(created.dayOfMonth, day.lengthOfMonth())
        // Monthly with empty monthDays uses the creation day; each listed day is clamped too, so
        // 31 matches 28 February in a non-leap year.
        return when (schedule) {
            "weekdays" -> day.dayOfWeek.value <= 5
            "weekly" -> day.dayOfWeek.value in weekdays
            "monthly" -> (monthDays.ifEmpty { setOf(created.dayOfMonth) })
                .any { minOf(it, day.lengthOfMonth()) == day.dayOfMonth }
            "custom" -> when (repeatUnit) {
                "day" -> ChronoUnit.DAYS.between(created, day) % every == 0L
                "week" -> ChronoUnit.DAYS.between(created, day) % (every * 7L) == 0L
                "month" -> ChronoUnit.MONTHS.between(created.withDayOfMonth(1), day.withDayOfMonth(1)) % every == 0L &&
                    day.dayOfMonth == anchorDay
                "year" -> (day.year - created.year) % every == 0 &&
                    day.month == created.month &&
                    day.dayOfMonth == anchorDay
                else -> day.dayOfWeek.value in weekdays
            }
            else -> true
        }
    }

    /**
     * A null value is never done; "range" without upper uses target as both bounds, so target 5
     * accepts only 5.
     */
    fun completed(value: Double?): Boolean {
        val entry = value ?: return false
        return when {
            mode == "completion" -> entry > 0
            direction == "lower" -> entry <= target
            direction == "range" -> entry >= target && entry <= (upper ?: target)
            else -> entry >= target
        }
    }

    fun weekCompleted(day: LocalDate, values: Map<LocalDate, Double>): Boolean {
        if (schedule != "weekly_count") return false
        // Monday of day's week: a Wednesday has value 3, so start is two days earlier.
        val start = day.minusDays((day.dayOfWeek.value - 1).toLong())
        // Only dates from start through day and not before created count; the goal is clamped to
        // 1..7.
        return values.count { (date, value) ->
            date in start..day && date >= created && completed(value)
        } >= weeklyTargetDays.coerceIn(1, 7)
    }
}
