/*
 * Turns habit data saved in SharedPreferences into the rows of a quick habit widget, and hosts the
 * service that hands those rows to the widget. Each preference holds one list joined by U+001F,
 * and the lists line up by position with the habit ids. habitQuickWidgetItems splits every list
 * and reads today's values and done keys through the two parsers, keyed by habitQuickLocalDateKey.
 * It then merges everything by index into HabitQuickWidgetItem rows. When a list is shorter than
 * the ids, the missing entries fall back to defaults.
 */
package com.nornelio.nornelio

import android.content.Intent
import android.content.SharedPreferences
import android.widget.RemoteViewsService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val HABIT_QUICK_WIDGET_PREFS = "nornelio_home_widgets"
private const val HABIT_QUICK_WIDGET_ACTION = "widgetAction"
private const val HABIT_QUICK_WIDGET_KIND = "habit_quick_wide"
/**
 * A stored entry that contains this character would move every later entry to the wrong index.
 */
private const val HABIT_QUICK_WIDGET_SEPARATOR = "\u001f"

internal fun habitQuickWidgetItems(prefs: SharedPreferences): List<HabitQuickWidgetItem> {
	val ids = prefs.getString("habitIds", "").orEmpty().splitHabitQuickWidgetValues()
	val names = prefs.getString("habitNames", "").orEmpty().splitHabitQuickWidgetValues()
	val imagePaths = prefs.getString("habitIconImagePaths", "").orEmpty()
		.splitHabitQuickWidgetValues()
	val progress = prefs.getString("habitProgress", "").orEmpty()
		.splitHabitQuickWidgetValues()
	val done = prefs.getString("habitDone", "").orEmpty().splitHabitQuickWidgetValues()
	val pendingProgress = prefs.getString("habitPendingProgress", "").orEmpty()
		.splitHabitQuickWidgetValues()
	val targetValues = prefs.getString("habitTargetValues", "").orEmpty()
		.splitHabitQuickWidgetValues()
	val targetUnits = prefs.getString("habitUnits", "").orEmpty()
		.splitHabitQuickWidgetValues()
	val todayDate = habitQuickLocalDateKey()
	val todayValues = habitQuickTodayValues(
		prefs.getString("habitValueKeys", "").orEmpty(),
		prefs.getString("habitValues", "").orEmpty(),
		todayDate,
	)
	val todayDoneKeys = habitQuickTodayDoneKeys(
		prefs.getString("habitDoneKeys", "").orEmpty(),
		todayDate,
	)
	// Older snapshots without per-day value keys are only trusted when taken today.
	val legacyTodaySnapshot = !prefs.contains("habitValueKeys") &&
		prefs.getString("habitSnapshotDate", "") == todayDate
	val recordModes = prefs.getString("habitRecordModes", "").orEmpty()
		.splitHabitQuickWidgetValues()
	// The ids set the row count. A row is skipped when its id or name is blank, but the index
	// still advances, so the other lists stay aligned.
	return ids.indices.mapNotNull { index ->
		val id = ids[index]
		val name = names.getOrElse(index) { "" }
		if (id.isBlank() || name.isBlank()) return@mapNotNull null
		// A missing mode counts as completion-style. Any mode other than "completion" counts as
		// count-style here.
		val countRecord = recordModes.getOrNull(index)?.let { it != "completion" } ?: false
		val value = todayValues[id] ?: 0.0
		// Whole values print without a decimal, so 3.0 shows as "3" and 2.5 stays "2.5".
		val valueText = value.toLong().let {
			if (value == it.toDouble()) it.toString() else value.toString()
		}
		val pendingProgressValue = pendingProgress.getOrElse(index) { "" }
		val completed = todayDoneKeys.contains("$id|$todayDate") ||
			legacyTodaySnapshot && done.getOrNull(index) == "true"
		// Checked in order: a legacy snapshot shows its stored text as is, and completion-style
		// habits show status text. A pending value starting with "0" has that first character
		// replaced by today's value, so "0/5" with value 2 becomes "2/5". Otherwise the text is
		// value/target plus unit, with the target defaulting to "1".
		val progressText = when {
			legacyTodaySnapshot -> progress.getOrElse(index) { "" }
			!countRecord -> if (completed) "已完成" else "待完成"
			pendingProgressValue.startsWith("0") ->
				valueText + pendingProgressValue.substring(1)
			else -> {
				val targetValue = targetValues.getOrElse(index) { "1" }
				val unit = targetUnits.getOrElse(index) { "" }
				"$valueText/$targetValue$unit"
			}
		}
		// countBased needs the mode to be exactly "count", unlike countRecord above.
		HabitQuickWidgetItem(
			habitId = id,
			name = name,
			iconImagePath = imagePaths.getOrElse(index) { "" },
			progress = progressText,
			completed = completed,
			countBased = recordModes.getOrNull(index) == "count",
		)
	}
}

/**
 * An empty string yields an empty list instead of a list holding one blank entry.
 */
private fun String.splitHabitQuickWidgetValues(): List<String> =
	takeIf { it.isNotEmpty() }?.split(HABIT_QUICK_WIDGET_SEPARATOR).orEmpty()

// Keys have the form "<habitId>|<date>"; keys and values are parallel lists joined by U+001F.
fun habitQuickTodayValues(
	keyData: String?,
	valueData: String?,
	today: String,
): Map<String, Double> {
	if (keyData.isNullOrEmpty() || valueData.isNullOrEmpty()) return emptyMap()
	val result = HashMap<String, Double>()
	val suffix = "|$today"
	var start = 0
	var valueStart = 0
	// Walks both strings in step, so the n-th key pairs with the n-th value.
	while (start < keyData.length && valueStart < valueData.length) {
		val end = keyData.indexOf(HABIT_QUICK_WIDGET_SEPARATOR, start).let {
			if (it >= 0) it else keyData.length
		}
		val valueEnd = valueData.indexOf(HABIT_QUICK_WIDGET_SEPARATOR, valueStart).let {
			if (it >= 0) it else valueData.length
		}
		val entryLength = end - start
		// The key must be longer than the suffix, so "abc|<today>" yields id "abc" and a bare
		// "|<today>" is ignored. Values that fail to parse, and NaN or infinite values, are
		// dropped. For a repeated id the later entry wins.
		if (entryLength > suffix.length &&
			keyData.regionMatches(end - suffix.length, suffix, 0, suffix.length)
		) {
			val habitId = keyData.substring(start, end - suffix.length)
			valueData.substring(valueStart, valueEnd)
				.toDoubleOrNull()
				?.takeIf { it.isFinite() }
				?.let { result[habitId] = it }
		}
		// Stops when either list runs out, so extra entries in the longer list are ignored.
		if (end == keyData.length || valueEnd == valueData.length) break
		start = end + 1
		valueStart = valueEnd + 1
	}
	return result
}

fun habitQuickTodayDoneKeys(data: String?, today: String): Set<String> {
	if (data.isNullOrEmpty()) return emptySet()
	val result = HashSet<String>()
	val suffix = "|$today"
	var start = 0
	while (start < data.length) {
		val end = data.indexOf(HABIT_QUICK_WIDGET_SEPARATOR, start).let {
			if (it >= 0) it else data.length
		}
		// Keeps the whole key, date included, which matches the "$id|$todayDate" lookup in
		// habitQuickWidgetItems.
		if (end - start >= suffix.length &&
			data.regionMatches(end - suffix.length, suffix, 0, suffix.length)
		) {
			result.add(data.substring(start, end))
		}
		if (end == data.length) break
		start = end + 1
	}
	return result
}

/**
 * Uses the device's default time zone. Today's entries match only if stored keys use this same
 * yyyy-MM-dd form.
 */
internal fun habitQuickLocalDateKey(): String =
	SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

/** Serves the list rows of the widget below API 31. */
class HabitQuickWideRemoteViewsService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        HabitQuickWideRemoteViewsFactory(applicationContext, intent)
}
