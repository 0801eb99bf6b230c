@file:JvmName("HabitReviewSchedulerKt")

package com.nornelio.nornelio

import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId

/**
 * Minutes are minutes of the day; the default quiet window 1380 to 420 is 23:00 to 07:00 across
 * midnight. Equal start and end make every minute quiet.
 */
internal fun reviewQuietAt(config: JSONObject, minute: Int): Boolean {
    if (!config.optBoolean("quietHours", true)) return false
    val start = config.optInt("quietStart", 1380); val end = config.optInt("quietEnd", 420)
    return if (start < end) minute in start until end else minute >= start || minute < end
}

/** Enabled review minutes from `times`, falling back to `minuteOfDay` when no valid entry exists. */
internal fun reviewMinutes(config: JSONObject): List<Int> {
    val array = config.optJSONArray("times")
    val entries = (0 until (array?.length() ?: 0)).mapNotNull { index ->
        val item = array?.optJSONObject(index) ?: return@mapNotNull null
        val minute = item.optInt("minuteOfDay", -1); if (minute !in 0..1439) return@mapNotNull null
        minute to item.optBoolean("enabled", true)
    }.distinctBy { it.first }
    // The fallback applies only when no entry is valid; if every valid entry is disabled, the list
    // is empty.
    if (entries.isEmpty()) return listOf(config.optInt("minuteOfDay", 21 * 60).coerceIn(0, 1439))
    return entries.filter { it.second }.map { it.first }.sorted()
}

/**
 * Null when every review minute is quiet; a minute not later than now moves to tomorrow.
 */
internal fun nextReviewAt(config: JSONObject, now: Long): Long? {
    val zone = ZoneId.systemDefault(); val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    return reviewMinutes(config).filterNot { reviewQuietAt(config, it) }.map { minute ->
        val time = today.atStartOfDay().plusMinutes(minute.toLong()).atZone(zone)
        if (time.toInstant().toEpochMilli() > now) time else today.plusDays(1).atStartOfDay().plusMinutes(minute.toLong()).atZone(zone)
    }.minOfOrNull { it.toInstant().toEpochMilli() }
}
