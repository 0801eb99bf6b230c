/*
 * Keeps one pending wake-up alarm for the habit review, and decides when that alarm is due whether
 * to start the review overlay service. sync stores the appearance settings in shared preferences.
 * scheduleNext reads those settings and the database state from readState. It picks the earliest
 * of the next daily review minute outside quiet hours and any future snoozeAt, saves that as
 * nextAt, and sets an RTC wake-up for it. deliver acts only once nextAt is due: it reschedules
 * first, then starts the overlay at most once per minute of nextAt, if the alarm is on time,
 * review habits are pending and the screen can show it. State is shared through the preference
 * keys appearance, nextAt, snoozeAt and deliveredAt, and the database is only ever opened
 * read-only.
 */
package com.nornelio.nornelio

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Schedules the next habit review wake-up and owns reminder postponement. */
object HabitReviewScheduler {
    const val PREFS = "nornelio_habit_review_runtime"
    /**
     * Every alarm uses the same request code and action, so cancel matches the PendingIntent that
     * scheduleNext set.
     */
    private const val REQUEST = 1_947_300_000

    fun sync(context: Context, appearance: Map<String, Any?>) {
        // commit writes synchronously and check throws if it fails, so scheduleNext below reads
        // the new appearance.
        check(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("appearance", JSONObject(appearance).toString()).commit())
        // Only a boolean true enables the review; a missing or non-boolean value cancels it.
        if (appearance["enabled"] != true) cancel(context) else scheduleNext(context)
    }

    /**
     * Returns null when the database file is absent, review is disabled, or feature_habits is
     * "false"; otherwise returns the config with the habits still pending on day.
     */
    internal fun readState(context: Context, day: LocalDate = LocalDate.now()): HabitReviewState? {
        val file = context.getDatabasePath("nornelio.db")
        if (!file.isFile) return null
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            val config = JSONObject(db.settingValue("habit_review_preferences_v1") ?: "{}")
            if (!config.optBoolean("enabled") || db.settingValue("feature_habits") == "false") return null
            // For a Wednesday, dayOfWeek.value is 3, so the query starts two days earlier; the map
            // goes from habit id to the summed value per day.
            val checkins = mutableMapOf<String, MutableMap<LocalDate, Double>>()
            // Check-ins from the start of the current week (Monday) up to the given day
            db.rawQuery(
                "SELECT habit_id, day, SUM(value) FROM habit_checkins WHERE day >= ? AND day <= ? GROUP BY habit_id, day",
                arrayOf(day.minusDays(day.dayOfWeek.value - 1L).toString(), day.toString()),
            ).use { cursor -> while (cursor.moveToNext()) checkins.getOrPut(cursor.getString(0)) { mutableMapOf() }[LocalDate.parse(cursor.getString(1))] = cursor.getDouble(2) }
            val pending = mutableListOf<ReviewHabit>()
            // Archived habits are skipped, and ordering by created_at then id fixes the order of
            // the pending list.
            db.rawQuery("SELECT * FROM habits WHERE archived = 0 ORDER BY created_at, id", null).use { cursor ->
                while (cursor.moveToNext()) {
                    // created uses the first ten characters of created_at as an ISO date,
                    // weekly_target_days defaults to 3 when the column is absent, and icon_name
                    // falls back to kind when empty.
                    val habit = ReviewHabit(
                        id = cursor.text("id"), name = cursor.text("name"), created = LocalDate.parse(cursor.text("created_at").take(10)),
                        schedule = cursor.text("schedule_type"), weekdays = cursor.ints("weekdays"), monthDays = cursor.ints("month_days"),
                        interval = cursor.number("repeat_interval").toInt(), repeatUnit = cursor.text("repeat_unit"),
                        mode = cursor.text("record_mode"), target = cursor.number("target_value"),
                        direction = cursor.text("goal_direction"),
                        upper = if (cursor.isNull(cursor.getColumnIndexOrThrow("challenge_target"))) null else cursor.number("challenge_target"),
                        weeklyTargetDays = cursor.getColumnIndex("weekly_target_days").takeIf { it >= 0 }?.let(cursor::getInt) ?: 3,
                        iconName = cursor.optionalText("icon_name").ifEmpty { cursor.optionalText("kind") },
                    )
                    // A habit with no check-ins this week gets an empty map.
                    val done = checkins[habit.id].orEmpty()
                    // A habit is pending only when scheduledOn(day) holds and neither completed
                    // nor weekCompleted does.
                    if (habit.scheduledOn(day) && !habit.completed(done[day]) && !habit.weekCompleted(day, done)) pending += habit
                }
            }
            HabitReviewState(config, pending)
        }
    }

    /**
     * Gives the first matching row's value, or null when the key has no row.
     */
    private fun SQLiteDatabase.settingValue(key: String): String? = rawQuery("SELECT value FROM settings WHERE key = ?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }
    /**
     * A null value becomes an empty string, but a missing column throws.
     */
    private fun Cursor.text(column: String): String = getString(getColumnIndexOrThrow(column)).orEmpty()
    private fun Cursor.number(column: String): Double = getDouble(getColumnIndexOrThrow(column))
    /**
     * Pieces that are not integers are dropped, so "1,x,3" gives {1, 3} and an empty value gives
     * an empty set.
     */
    private fun Cursor.ints(column: String): Set<Int> = text(column).split(',').mapNotNull(String::toIntOrNull).toSet()
    /**
     * A missing column and a null value both give an empty string.
     */
    private fun Cursor.optionalText(column: String): String = getColumnIndex(column).takeIf { it >= 0 }?.let { getString(it).orEmpty() }.orEmpty()

    fun scheduleNext(context: Context, now: Long = System.currentTimeMillis()) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!JSONObject(prefs.getString("appearance", "{}")!!).optBoolean("enabled")) { cancel(context); return }
        val state = readState(context) ?: run { cancel(context); return }
        // A snooze at or before now is discarded and removed from storage.
        val snooze = prefs.getLong("snoozeAt", 0).takeIf { it > now }
        if (snooze == null) prefs.edit().remove("snoozeAt").apply()
        val dailyNext = nextReviewAt(state.config, now)
        // If the next daily time is tomorrow at 21:00 and the snooze is ten minutes away, the
        // snooze is the deadline.
        val deadline = listOfNotNull(dailyNext, snooze).minOrNull() ?: run { cancel(context); return }
        // deliver compares against nextAt to know which deadline it is handling.
        prefs.edit().putLong("nextAt", deadline).apply()
        val manager = context.getSystemService(AlarmManager::class.java)
        val intent = alarmIntent(context)
        // Below Android 12 no exact-alarm check is needed; without that permission an inexact
        // alarm is set, and it may fire later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadline, intent) else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadline, intent)
    }

    /**
     * FLAG_UPDATE_CURRENT with one fixed request code keeps a single PendingIntent, so each new
     * alarm replaces the previous one.
     */
    private fun alarmIntent(context: Context) = PendingIntent.getBroadcast(context, REQUEST, Intent(context, HabitReviewReceiver::class.java).setAction("nornelio.HABIT_REVIEW"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java).cancel(alarmIntent(context))
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("nextAt").remove("snoozeAt").apply()
        context.stopService(Intent(context, HabitReviewOverlayService::class.java))
    }

    /**
     * Returns true only when at is in the future, outside quiet hours, the review is enabled, and
     * both the store and the rescheduling succeed.
     */
    fun snooze(context: Context, at: Long, now: Long = System.currentTimeMillis()): Boolean {
        if (at <= now) return false
        val state = readState(context) ?: return false
        val local = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
        // An at time of 23:30 gives minute 1410, which falls in the default quiet range from 1380
        // to 420.
        if (reviewQuietAt(state.config, local.hour * 60 + local.minute)) return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!JSONObject(prefs.getString("appearance", "{}")!!).optBoolean("enabled")) return false
        val previous = prefs.getLong("snoozeAt", 0L)
        if (!prefs.edit().putLong("snoozeAt", at).commit()) return false
        // If scheduling throws, the previous snoozeAt is restored and scheduling is retried with
        // errors ignored.
        return try { scheduleNext(context, now); true } catch (error: Exception) {
            prefs.edit().putLong("snoozeAt", previous).commit(); runCatching { scheduleNext(context, now) }
            Log.w("HabitReview", "Unable to postpone review", error); false
        }
    }

    fun deliver(context: Context, now: Long = System.currentTimeMillis()) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Returns unless nextAt is set and now has reached it.
        val expected = prefs.getLong("nextAt", 0L).takeIf { it > 0 && now >= it } ?: return
        // At minute precision, a due deadline equal to the snooze consumes it, so scheduleNext
        // falls back to the daily times.
        if (prefs.getLong("snoozeAt", 0L) / 60_000L == expected / 60_000L) prefs.edit().remove("snoozeAt").commit()
        // Rescheduling comes before the display checks, so the next alarm is set even when nothing
        // is shown.
        scheduleNext(context, now)
        // Skips display when more than five minutes late, for example a 21:00 deadline handled at
        // 21:06, or when that minute was already delivered.
        if (now - expected > 5 * 60_000L || prefs.getLong("deliveredAt", 0L) / 60_000L == expected / 60_000L) return
        val local = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
        val state = readState(context, local.toLocalDate()) ?: return
        if (reviewQuietAt(state.config, local.hour * 60 + local.minute) || state.pending.isEmpty() || !canDisplay(context)) return
        // deliveredAt is stored before the service starts, so a repeat call for the same deadline
        // stops at the check above.
        prefs.edit().putLong("deliveredAt", expected).commit()
        ContextCompat.startForegroundService(context, Intent(context, HabitReviewOverlayService::class.java))
    }

    internal fun canDisplay(context: Context): Boolean = Settings.canDrawOverlays(context) &&
        context.getSystemService(PowerManager::class.java).isInteractive &&
        !context.getSystemService(KeyguardManager::class.java).isKeyguardLocked
}

/**
 * minute is a minute of day; if start equals end, the wrapping branch treats every minute as
 * quiet.
 */
internal fun reviewQuietAt(config: JSONObject, minute: Int): Boolean {
    if (!config.optBoolean("quietHours", true)) return false
    val start = config.optInt("quietStart", 1380); val end = config.optInt("quietEnd", 420)
    return if (start < end) minute in start until end else minute >= start || minute < end
}

/** Enabled review minutes from `times`, falling back to `minuteOfDay` when no valid entry exists. */
internal fun reviewMinutes(config: JSONObject): List<Int> {
    // Items without a minuteOfDay from 0 to 1439 are skipped, and for duplicate minutes the first
    // item's enabled flag wins.
    val array = config.optJSONArray("times")
    val entries = (0 until (array?.length() ?: 0)).mapNotNull { index ->
        val item = array?.optJSONObject(index) ?: return@mapNotNull null
        val minute = item.optInt("minuteOfDay", -1); if (minute !in 0..1439) return@mapNotNull null
        minute to item.optBoolean("enabled", true)
    }.distinctBy { it.first }
    // The fallback applies only when no item is valid; if every valid item is disabled, the result
    // is empty and nextReviewAt returns null.
    if (entries.isEmpty()) return listOf(config.optInt("minuteOfDay", 21 * 60).coerceIn(0, 1439))
    return entries.filter { it.second }.map { it.first }.sorted()
}

/**
 * At 22:00 with minutes 480 and 1260, 21:00 has passed and moves to tomorrow, so the result is
 * tomorrow at 08:00; a time equal to now also moves to tomorrow.
 */
internal fun nextReviewAt(config: JSONObject, now: Long): Long? {
    val zone = ZoneId.systemDefault(); val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    return reviewMinutes(config).filterNot { reviewQuietAt(config, it) }.map { minute ->
        val time = today.atStartOfDay().plusMinutes(minute.toLong()).atZone(zone)
        if (time.toInstant().toEpochMilli() > now) time else today.plusDays(1).atStartOfDay().plusMinutes(minute.toLong()).atZone(zone)
    }.minOfOrNull { it.toInstant().toEpochMilli() }
}
