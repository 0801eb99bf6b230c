/*
 * Works out the day count and calendar breakdown for a counter from its ISO date, mode and
 * optional end date, at a given instant and zone. A countup counts up to the end date, or to now.
 * A countdown stops at the target, and from that date on only the signed day count is set. An
 * unparsable date gives null so callers use stored values.
 */
package com.nornelio.nornelio

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * The early-return case fills only daysValue and leaves every other field at zero or false.
 */
internal data class DayCounterWidgetTime(
    val daysValue: Int,
    val months: Int = 0,
    val calendarDays: Int = 0,
    val hours: Int = 0,
    val minutes: Int = 0,
    val seconds: Int = 0,
    val totalSeconds: Long = 0,
    val countDown: Boolean = false,
    val running: Boolean = false,
)

/**
 * Computes the day count and calendar breakdown shown by the day-counter widget.
 * A countdown counts calendar days from today to the target date; a countup counts
 * days from the target date to the end date (or today), inclusive.
 */
internal fun dayCounterWidgetTime(
    date: String,
    mode: String?,
    endDate: String? = null,
    nowMillis: Long = System.currentTimeMillis(),
    zone: ZoneId = ZoneId.systemDefault(),
): DayCounterWidgetTime? {
    val anchor = runCatching { LocalDate.parse(date) }.getOrNull() ?: return null
    /**
     * An end date that fails to parse is treated as absent.
     */
    val manualEnd = endDate?.takeIf { it.isNotBlank() }?.let {
        runCatching { LocalDate.parse(it) }.getOrNull()
    }
    val now = Instant.ofEpochMilli(nowMillis).atZone(zone)
    val today = now.toLocalDate()
    val countUp = mode == "countup"
    val days = if (countUp) {
        // Countups include both ends, so a counter starting today shows 1. A countdown five days
        // ahead shows 5, and a past target shows a negative count.
        ChronoUnit.DAYS.between(anchor, manualEnd ?: today).toInt() + 1
    } else {
        ChronoUnit.DAYS.between(today, anchor).toInt()
    }
    val countdownCompleted = !countUp && anchor == today
    val countupNotStarted = countUp && manualEnd == null && now.isBefore(anchor.atStartOfDay(zone))
    if (countdownCompleted || countupNotStarted) return DayCounterWidgetTime(days)

    val anchorDate = anchor.atStartOfDay(zone)
    val countingDown = !countUp && anchorDate.isAfter(now)
    val start = if (countingDown) now else anchorDate
    val end = if (countUp) {
        val targetStart = manualEnd?.atStartOfDay(zone) ?: now
        // Adding 24 hours counts the final day in full, matching the +1 above.
        targetStart.plusHours(24)
    } else {
        if (countingDown) anchorDate else now
    }
    /**
     * The year and month guesses come from calendar fields and are pulled back by one if adding
     * them overshoots end. For example, going from month 11 to month 2 of the next year gives 1
     * year, which overshoots, so 0; then 3 months.
     */
    var years = end.year - start.year
    var yearAnchor = start.plusYears(years.toLong())
    if (yearAnchor.isAfter(end)) {
        years -= 1
        yearAnchor = start.plusYears(years.toLong())
    }
    var months = (end.year - yearAnchor.year) * 12 + end.monthValue - yearAnchor.monthValue
    var monthAnchor = yearAnchor.plusMonths(months.toLong())
    if (monthAnchor.isAfter(end)) {
        months -= 1
        monthAnchor = yearAnchor.plusMonths(months.toLong())
    }
    val remainingSeconds = Duration.between(monthAnchor, end).abs().seconds
    val elapsedDays = Duration.between(start, end).abs().toDays()
    /**
     * A countup with a fixed end date is reported as not running.
     */
    return DayCounterWidgetTime(
        daysValue = days,
        months = years * 12 + months,
        calendarDays = (remainingSeconds / 86_400L).toInt(),
        hours = ((remainingSeconds / 3_600L) % 24L).toInt(),
        minutes = ((remainingSeconds / 60L) % 60L).toInt(),
        seconds = (remainingSeconds % 60L).toInt(),
        totalSeconds = elapsedDays * 86_400L + (remainingSeconds % 86_400L),
        countDown = countingDown,
        running = !countUp || manualEnd == null,
    )
}
