/*
 * Decides whether a date belongs to a repeating calendar to-do described by JSON, and read turns
 * any parse or validation failure into null. With a startDate, contains walks start-to-due ranges
 * forward one occurrence at a time. Otherwise it matches single dates from anchorDate, using
 * arithmetic for fixed day steps and stepping through nextDate for other rules. nextDate uses
 * isWorkday for the workday rules and nextLunarYear, cached in lunarNext, for lunar yearly rules.
 * Occurrences are numbered from occurrence and capped by count.
 */
package com.nornelio.nornelio

import com.nlf.calendar.LunarYear
import com.nlf.calendar.Solar
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject

class CalendarTodoSchedule @Throws(JSONException::class) constructor(private val json: JSONObject) {
    private val due = LocalDate.parse(json.getString("dueDate"))
    private val anchor = LocalDate.parse(json.getString("anchorDate"))
    /**
     * A missing or empty startDate gives null instead of a parse error.
     */
    private val start = json.optString("startDate").takeIf(String::isNotEmpty)?.let(LocalDate::parse)
    private val repeat = json.getString("repeat")
    private val occurrence = json.getInt("occurrence")
    private val interval = json.getLong("interval")
    private val unit = json.getString("unit")
    private val completed = json.optBoolean("completed")
    private val dueAnchored = json.optBoolean("dueAnchoredRange")
    private val annual = json.optString("annualAnchor").takeIf(String::isNotEmpty)?.let(LocalDate::parse)
    private val count = if (json.has("count")) json.getInt("count") else null
    private val end = json.optString("endDate").takeIf(String::isNotEmpty)?.let(LocalDate::parse)
    private val excluded = json.getJSONArray("excludedDates").let { items -> (0 until items.length()).map { LocalDate.parse(items.getString(it)) }.toSet() }
    private val weekdays = json.getJSONArray("weekdays").let { items -> (0 until items.length()).map { items.getInt(it) }.toSet() }
    private val lunarNext = mutableMapOf<LocalDate, LocalDate>()

    init {
        // Both checks keep the stepping loops moving forward, and a failure throws
        // IllegalArgumentException, which read turns into null.
        require(interval > 0 && occurrence > 0)
    }

    fun contains(target: LocalDate, workdays: Map<String, Boolean> = emptyMap()): Boolean {
        if (target in excluded) return false
        // Dates on or after deletedFromDate are dropped even when the rule would otherwise match
        // them.
        val deleted = json.optString("deletedFromDate").takeIf(String::isNotEmpty)?.let(LocalDate::parse)
        if (deleted != null && target >= deleted) return false
        if (start != null) {
            var currentStart: LocalDate = start
            var currentDue = due
            if (repeat != "none" && !completed) {
                var current = occurrence
                while (target > currentDue) {
                    if (count != null && current >= count) return false
                    val nextStart = nextDate(currentStart, workdays) ?: return false
                    // With dueAnchoredRange, the due date moves by exactly as many days as the
                    // start did, so each range keeps its length.
                    val nextDue = if (dueAnchored) currentDue.plusDays(ChronoUnit.DAYS.between(currentStart, nextStart))
                    else nextDate(currentDue, workdays) ?: return false
                    // Stops on any step that fails to move forward, which would otherwise loop
                    // forever.
                    if (nextStart <= currentStart || nextDue <= currentDue) return false
                    currentStart = nextStart
                    currentDue = nextDue
                    current += 1
                    if (end != null && currentStart > end) return false
                }
                // Daily ranges ignore whether the range start is excluded, but other rules drop
                // the whole period when its start is excluded.
                return target >= currentStart && (repeat == "daily" || currentStart !in excluded)
            }
            return target >= currentStart && target <= due
        }
        // Precedence groups this as none, or completed with occurrence above 1, and both cases
        // match only the due date.
        if (repeat == "none" || completed && occurrence > 1) return target == due
        if (completed && (target > due || due < anchor)) return due < anchor && target == due
        if (target < anchor || end != null && target > end) return false
        if (repeat == "statutoryWorkdays" && !isWorkday(target, workdays)) return false
        val days = ChronoUnit.DAYS.between(anchor, target)
        val interval = when {
            repeat == "daily" -> 1L
            repeat == "weekly" && weekdays.isEmpty() -> 7L
            repeat == "custom" && unit in setOf("day", "week") -> this.interval * if (unit == "week") 7 else 1
            else -> null
        }
        // Fixed day steps are checked by arithmetic. For example, custom weeks with interval 2
        // give a step of 14, so a target 28 days after the anchor passes as occurrence + 2, which
        // must not exceed count.
        if (interval != null) return days % interval == 0L &&
            (count == null || occurrence + days / interval <= count)
        // Without a count the target's occurrence number does not matter, so the workday and
        // weekday rules only test the target's own day.
        if (count == null) {
            if (repeat in setOf("weekdays", "statutoryWorkdays")) {
                return target == anchor || isWorkday(target, workdays)
            }
            if (repeat == "weekly") return target == anchor || target.dayOfWeek.value in weekdays
        }
        var current = anchor
        // A statutoryWorkdays anchor that falls on a day off is not counted, so the first workday
        // after it takes the starting number.
        var occurrence = occurrence - if (repeat == "statutoryWorkdays" && !isWorkday(anchor, workdays)) 1 else 0
        while (current < target) {
            if (count != null && occurrence >= count) return false
            val next = nextDate(current, workdays) ?: return false
            if (next <= current) return false
            current = next
            occurrence += 1
        }
        return current == target && (count == null || occurrence <= count)
    }

    /**
     * For statutoryWorkdays only, the workdays map, keyed by ISO date strings, overrides the
     * Monday-to-Friday default.
     */
    private fun isWorkday(date: LocalDate, workdays: Map<String, Boolean>) =
        if (repeat == "statutoryWorkdays") workdays[date.toString()] ?: (date.dayOfWeek.value <= 5)
        else date.dayOfWeek.value <= 5

    private fun nextDate(
        date: LocalDate,
        workdays: Map<String, Boolean>,
    ): LocalDate? {
        // A due date anchored to the range moves by the same number of days as its start date.
        if (dueAnchored && date == due && start != null && due > start) {
            val nextStart = nextDate(start, workdays) ?: return null
            return due.plusDays(ChronoUnit.DAYS.between(start, nextStart))
        }
        return when (repeat) {
            "daily" -> date.plusDays(1)
            "weekdays", "statutoryWorkdays", "weekly" -> {
                var next = date.plusDays(1)
                // A weekly rule with no chosen weekdays keeps the current date's weekday, which
                // gives a seven-day step.
                while (repeat == "weekly" && (weekdays.ifEmpty { setOf(date.dayOfWeek.value) }).none { it == next.dayOfWeek.value } ||
                    repeat != "weekly" && !isWorkday(next, workdays)
                ) next = next.plusDays(1)
                next
            }
            "monthly" -> date.plusMonths(1)
            "yearly" -> if (json.optBoolean("lunar")) nextLunarYear(date, annual ?: date)
            else {
                // The month and day come from annualAnchor when it is set and are clamped to the
                // target month, so an anchor of 2024-02-29 gives 2025-02-28 and later 2028-02-29.
                val anchor = annual ?: date
                anchor.withDayOfMonth(1).withYear(date.year + 1)
                    .withDayOfMonth(minOf(anchor.dayOfMonth, anchor.withDayOfMonth(1).withYear(date.year + 1).lengthOfMonth()))
            }
            "custom" -> when (unit) {
                "week" -> date.plusWeeks(interval)
                "month" -> date.plusMonths(interval)
                "year" -> date.plusYears(interval)
                else -> date.plusDays(interval)
            }
            else -> null
        }
    }

    private fun nextLunarYear(
        date: LocalDate,
        anchor: LocalDate,
    ) = lunarNext.getOrPut(date) {
        // The lunar month and day come from the anchor, and the target is the lunar year after the
        // one that contains date.
        val lunar = Solar.fromYmd(anchor.year, anchor.monthValue, anchor.dayOfMonth).lunar
        val nextYear = LunarYear.fromYear(
            Solar.fromYmd(date.year, date.monthValue, date.dayOfMonth).lunar.year + 1,
        )
        // Fall back to the regular month when the next lunar year has no matching leap month.
        val month = nextYear.getMonth(lunar.month) ?: nextYear.getMonth(abs(lunar.month))
        val dayCount = month.dayCount
        // The day is clamped to the month's length before converting back, so day 30 in a 29-day
        // month lands on that month's last day.
        val solar = Solar.fromJulianDay(month.firstJulianDay + min(lunar.day, dayCount) - 1)
        LocalDate.of(solar.year, solar.month, solar.day)
    }

    companion object {
        /**
         * Any exception from parsing or the init check becomes null.
         */
        fun read(source: String): CalendarTodoSchedule? =
            runCatching { CalendarTodoSchedule(JSONObject(source)) }.getOrNull()
    }
}
