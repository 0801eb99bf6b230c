package com.nornelio.nornelio

import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

// Lock-screen list logic built on plain JSON, with no Android framework types.
// A task due on a later day is shown today only when its plannedDates include today.
fun currentLockScreenReminder(source: String?, now: Long = System.currentTimeMillis()): LockScreenReminder? {
    // Null or malformed JSON yields no reminder.
    val root = runCatching { JSONObject(source.orEmpty()) }.getOrNull() ?: return null
    val reminders = root.optJSONArray("reminders") ?: return null
    // Among the active reminders, the one with the latest startAt wins.
    return (0 until reminders.length())
        .mapNotNull { index ->
            val item = reminders.optJSONObject(index) ?: return@mapNotNull null
            val startAt = item.optLong("startAt")
            val removeAt = item.optLong("removeAt")
            // A missing startAt reads as 0, so it counts as started; a removeAt of 0 means it
            // never expires.
            if (startAt > now || (removeAt > 0L && removeAt <= now)) return@mapNotNull null
            item
        }
        .maxByOrNull { it.optLong("startAt") }
        ?.let { LockScreenReminder(title = it.optString("title"), body = it.optString("body")) }
}

fun lockScreenTodos(
    source: String?,
    now: Long = System.currentTimeMillis(),
    completion: Map<String, Boolean> = emptyMap()
): Pair<Boolean, List<LockScreenTodo>> {
    val root = runCatching { JSONObject(source.orEmpty()) }.getOrNull()
        ?: return true to emptyList()
    if (!root.optBoolean("enabled", false)) return true to emptyList()
    // Zero-padded yyyy-MM-dd strings sort like dates, so the plain string comparisons below order
    // days. Locale.US keeps the digits ASCII.
    val today = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
    val tasks = root.optJSONArray("tasks") ?: return true to emptyList()
    val todos = (0 until tasks.length()).mapNotNull { index ->
        val item = tasks.optJSONObject(index) ?: return@mapNotNull null
        val id = item.optString("id")
        // A completion entry for this id takes precedence over the stored flag.
        val isCompleted = completion[id] ?: item.optBoolean("completed", false)
        // Completed tasks and tasks whose startAt lies ahead are hidden.
        if (isCompleted || item.optLong("startAt") > now) return@mapNotNull null
        val excluded = item.optJSONArray("excludedDates")
        if (excluded != null && (0 until excluded.length()).any { excluded.optString(it) == today }) {
            return@mapNotNull null
        }
        val dueDate = item.optString("dueDate")
        val planned = item.optJSONArray("plannedDates")
        if (dueDate.isNotEmpty() && dueDate > today) {
            val plannedToday = planned != null &&
                (0 until planned.length()).any { planned.optString(it) == today }
            if (!plannedToday) return@mapNotNull null
        }
        // A past due date replaces the time with a fixed label.
        val time = when {
            dueDate.isEmpty() -> item.optString("time")
            dueDate < today -> "已逾期"
            else -> item.optString("time")
        }
        LockScreenTodo(id = id, title = item.optString("title"), time = time)
    }
    // showTitles defaults to true when absent.
    return root.optBoolean("showTitles", true) to todos
}
