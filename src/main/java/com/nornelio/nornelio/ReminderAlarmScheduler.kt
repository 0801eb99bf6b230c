/*
 * Keeps reminders as JSON arrays in one private preferences file, under one key for scheduled
 * entries and one for a popup queue, both keyed by scheduleId. schedule and rescheduleAll arm
 * AlarmManager broadcasts that carry a scheduleId, and deliver takes a scheduleId, marks or
 * advances the due entries, queues them for a popup and posts a notification. For same-day
 * reminders with clock alarms enabled, matching alarms are also set in or dismissed from the
 * device clock app through AlarmClock intents. Every public call reloads the stored lists, changes
 * them and commits them again, so calls see each other's saved changes. pendingPopups only returns
 * queued entries whose scheduleId is still stored, so cancel and retainRecords also affect popups.
 */
package com.nornelio.nornelio

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.AlarmClock
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray

object ReminderAlarmScheduler {
    private const val PREFERENCES = "nornelio_reminder_alarms"
    private const val REMINDERS = "reminders"
    /**
     * Queued reminders are stored as snapshots taken at delivery, so their triggerAtMillis may be
     * older than the stored entry's.
     */
    private const val PENDING_POPUPS = "pendingPopups"
    /**
     * deliver posts notifications on this channel, and canShowReminderAlerts checks this channel's
     * importance.
     */
    private const val CHANNEL_ID = "nornelio_reminders_alerts_v2"
    private const val TAG = "ReminderAlarmScheduler"

    /**
     * Replaces any stored entry with the same scheduleId. Returns false if the commit fails or the
     * alarm can't be registered. In the second case the entry is removed again and the list is
     * saved without it.
     */
    fun schedule(context: Context, reminder: PersistedReminder): Boolean {
        val reminders = load(context)
        val previous = reminders[reminder.scheduleId]
        // Eligibility is fixed when the reminder is scheduled: the clock-alarm option must be on
        // and the trigger must fall on today's calendar date.
        val systemAlarmRegistered = isSystemAlarmEligible(reminder)
        val stored = reminder.copy(systemAlarmRegistered = systemAlarmRegistered)
        // The alarm PendingIntent's request code is the notificationId, so the previous entry's id
        // is used when there is one. An alarm armed under an older id would otherwise stay armed.
        cancelAlarm(context, reminder.scheduleId, previous?.notificationId ?: reminder.notificationId)
        reminders[reminder.scheduleId] = stored
        if (!save(context, reminders.values)) return false
        createNotificationChannel(context)
        // registerAlarm rejects a trigger that isn't in the future by throwing, and that throw
        // lands in getOrElse.
        return runCatching {
            registerAlarm(context, reminder)
            // The clock app is only touched on first scheduling, when eligibility flips, or when
            // an eligible reminder's time, label or weekday set changes. Days are compared as
            // sets, so [1,3] and [3,1,1] count as equal. A change only to the body leaves the
            // clock alarm alone.
            val needsSystemAlarmUpdate = previous == null ||
                previous.systemAlarmRegistered != systemAlarmRegistered ||
                (systemAlarmRegistered && (
                    previous.triggerAtMillis != reminder.triggerAtMillis ||
                        systemAlarmLabel(previous) != systemAlarmLabel(reminder) ||
                        systemAlarmDays(previous).toSet() != systemAlarmDays(reminder).toSet()
                    ))
            if (needsSystemAlarmUpdate) {
                // Old clock alarms are looked up by label, so they are dismissed before a new one
                // is set under a possibly different label.
                if (previous?.systemAlarmEnabled == true) dismissSystemAlarms(context, previous)
                if (systemAlarmRegistered) registerSystemAlarm(context, reminder)
            }
            true
        }.getOrElse {
            reminders.remove(reminder.scheduleId)
            save(context, reminders.values)
            false
        }
    }

    /**
     * Removes stored schedules of recordId, sparing those in keepScheduleIds. With keepSnoozed
     * set, snoozed entries are also spared, and so are delivered non-snoozed ones, because
     * keepDelivered defaults to keepSnoozed. Example: keepSnoozed=true removes only undelivered
     * non-snoozed entries.
     */
    fun cancel(
        context: Context,
        recordId: String,
        notificationId: Int? = null,
        keepScheduleIds: Set<String> = emptySet(),
        keepSnoozed: Boolean = false,
        keepDelivered: Boolean = keepSnoozed,
    ) {
        val reminders = load(context)
        val targets = reminders.values.filter {
            it.recordId == recordId &&
                it.scheduleId !in keepScheduleIds &&
                (!keepSnoozed || !it.snoozed) &&
                (!keepDelivered || !it.delivered || it.snoozed)
        }
        targets.forEach {
            reminders.remove(it.scheduleId)
            cancelAlarm(context, it.scheduleId, it.notificationId)
            if (it.systemAlarmEnabled) dismissSystemAlarms(context, it)
            NotificationManagerCompat.from(context).cancel(it.notificationId)
        }
        // When nothing matched, the recordId itself is tried as the scheduleId. The call does
        // nothing without a notificationId.
        if (targets.isEmpty() && keepScheduleIds.isEmpty()) {
            cancelAlarm(context, recordId, notificationId)
        }
        save(context, reminders.values)
        // The popup queue and any open popup for the record are only cleared when snoozed entries
        // aren't being kept.
        if (!keepSnoozed) {
            save(context, pendingPopups(context).filter { it.recordId != recordId }, PENDING_POPUPS)
            ReminderPopupActivity.dismissRecord(context, recordId)
        }
    }

    /**
     * Cancels each stored record not in recordIds, once per record. An empty set cancels every
     * record.
     */
    fun retainRecords(context: Context, recordIds: Set<String>) {
        load(context).values.filterNot { it.recordId in recordIds }
            .map { it.recordId }
            .toSet()
            .forEach { cancel(context, it) }
    }

    /**
     * Rebuilds AlarmManager state from storage. Entries missing systemAlarmRegistered only get it
     * computed, and ineligible ones have their clock alarms dismissed. Past repeating entries move
     * to their next occurrence, and past non-repeating ones keep their time.
     */
    fun rescheduleAll(context: Context) {
        createNotificationChannel(context)
        val now = System.currentTimeMillis()
        val reminders = load(context).values.map { reminder ->
            if (reminder.systemAlarmRegistered == null) {
                val eligible = isSystemAlarmEligible(reminder)
                if (!eligible) dismissSystemAlarms(context, reminder)
                reminder.copy(systemAlarmRegistered = eligible)
            } else if (reminder.triggerAtMillis <= now) {
                nextRepeatedReminder(reminder, now) ?: reminder
            } else reminder
        }
        save(context, reminders)
        val due = reminders.filterNot { it.delivered }
        due.forEach {
            // Undelivered future entries are re-armed, and past non-repeating ones are delivered
            // at once. Past repeating entries that weren't advanced are skipped. runCatching
            // absorbs registerAlarm's future-time check if the clock passes the trigger in the
            // meantime.
            if (it.triggerAtMillis > now) runCatching { registerAlarm(context, it) }
            else if (it.repeatWeekdays.isEmpty()) deliver(context, it.scheduleId)
        }
        pendingPopups(context).firstOrNull()?.let { ReminderPopupActivity.showIfAllowed(context, it) }
    }

    /**
     * Era, year and day of year are compared in the default time zone. Example: at 10:00, a
     * trigger at 23:00 today is eligible, but 00:30 tomorrow is not.
     */
    private fun isSystemAlarmEligible(reminder: PersistedReminder): Boolean {
        if (!reminder.systemAlarmEnabled) return false
        val now = Calendar.getInstance()
        val trigger = Calendar.getInstance().apply { timeInMillis = reminder.triggerAtMillis }
        return now.get(Calendar.ERA) == trigger.get(Calendar.ERA) &&
            now.get(Calendar.YEAR) == trigger.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == trigger.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Does nothing for an unknown, already delivered or not yet due schedule. Otherwise it handles
     * all undelivered due entries with the same reminderMinute together, this one included, so
     * they share one notification.
     */
    fun deliver(context: Context, scheduleId: String) {
        val reminders = load(context)
        val reminder = reminders[scheduleId] ?: return
        val now = System.currentTimeMillis()
        if (reminder.delivered || reminder.triggerAtMillis > now) return
        val due = reminders.values.filter {
            !it.delivered && it.triggerAtMillis <= now &&
                it.reminderMinute == reminder.reminderMinute
        }
        due.forEach {
            // Repeating entries get their next occurrence and a new alarm. The others are only
            // marked delivered.
            val next = nextRepeatedReminder(it, now)
            if (next != null) {
                reminders[it.scheduleId] = next
                runCatching { registerAlarm(context, next) }
            } else {
                reminders[it.scheduleId] = it.copy(delivered = true)
            }
        }
        save(context, reminders.values)
        val queue = load(context, PENDING_POPUPS)
        // The queue receives the pre-advance snapshots, keyed by scheduleId, so a repeat replaces
        // its earlier queued copy.
        due.forEach { queue[it.scheduleId] = it }
        save(context, queue.values, PENDING_POPUPS)
        createNotificationChannel(context)
        // The popup is attempted before the permission check, so it doesn't depend on
        // POST_NOTIFICATIONS. Storage and the queue are already updated if the check below
        // returns.
        ReminderPopupActivity.showIfAllowed(context, reminder)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return
        // Falls back to an explicit MainActivity intent when the package has no launch intent.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context,
            reminder.notificationId,
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("homeWidgetKind", "reminder:${reminder.recordId}"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_reminder)
            .setContentTitle(reminder.title)
            .setContentText(reminder.displayBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(reminder.displayBody))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(popupIntent(context, reminder), true)
            .setWhen(reminder.triggerAtMillis)
            .setShowWhen(true)
            .addAction(
                R.drawable.ic_notification_complete,
                "完成",
                completeActionIntent(context, reminder),
            )
            .addAction(
                R.drawable.ic_notification_snooze,
                "稍后提醒",
                snoozeActionIntent(context, reminder),
            )
        // With several due entries the notification lists their titles, and its title starts with
        // the count, e.g. 3. Tapping opens the popup. The complete and snooze actions are removed
        // because they carry only the triggering reminder's recordId.
        if (due.size > 1) {
            val inbox = NotificationCompat.InboxStyle()
            due.forEach { inbox.addLine(it.title) }
            notification.setContentTitle("${due.size} 项待办提醒")
                .setContentText(due.joinToString("、") { it.title })
                .setStyle(inbox)
                .setContentIntent(popupIntent(context, reminder))
                .clearActions()
        }
        // The triggering reminder's notificationId is used, so a later delivery with the same id
        // replaces this notification.
        NotificationManagerCompat.from(context).notify(reminder.notificationId, notification.build())
    }

    /**
     * Always true below API 34. From API 34 on, the result depends on whether full-screen intents
     * are allowed.
     */
    internal fun canShowLockScreenPopup(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

    /**
     * False when notifications are off. True below Android O, which has no channels. Otherwise the
     * channel must be at least high importance, and a channel not yet created counts as high.
     */
    internal fun canShowReminderAlerts(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val channel = manager.getNotificationChannel(CHANNEL_ID)
        return (channel?.importance ?: NotificationManager.IMPORTANCE_HIGH) >=
            NotificationManager.IMPORTANCE_HIGH
    }

    /**
     * The request code is derived from the notificationId, but XOR with a constant keeps it apart
     * from the bare notificationId used by the other activity intent for this reminder.
     */
    private fun popupIntent(context: Context, reminder: PersistedReminder): PendingIntent =
        PendingIntent.getActivity(
            context,
            reminder.notificationId xor 0x46554C4C,
            ReminderPopupActivity.intent(context, reminder),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun completeActionIntent(context: Context, reminder: PersistedReminder): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            reminder.notificationId xor 0x434F4D50,
            Intent(context, ReminderActionReceiver::class.java)
                .setAction("${context.packageName}.COMPLETE_REMINDER")
                .putExtra("recordId", reminder.recordId)
                .putExtra("notificationId", reminder.notificationId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * The action string includes the recordId, and its hash, XORed with the notificationId,
     * becomes the request code.
     */
    private fun snoozeActionIntent(context: Context, reminder: PersistedReminder): PendingIntent {
        val action = "snooze_reminder:${reminder.recordId}"
        val intent = ReminderPopupActivity.intent(context, reminder, snooze = true)
            .setAction("${context.packageName}.REMINDER_ACTION")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("homeWidgetAction", action)
        return PendingIntent.getActivity(
            context,
            reminder.notificationId xor action.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    internal fun contains(context: Context, scheduleId: String): Boolean =
        load(context).containsKey(scheduleId)

    /**
     * Queued entries whose schedule is no longer stored are filtered out here, but the stored
     * queue itself is not rewritten.
     */
    internal fun pendingPopups(context: Context): List<PersistedReminder> {
        val reminders = load(context)
        return load(context, PENDING_POPUPS).values.filter { it.scheduleId in reminders }
    }

    internal fun dismissPopup(context: Context, scheduleId: String) = dismissPopups(context, setOf(scheduleId))

    internal fun dismissPopups(context: Context, scheduleIds: Set<String>) {
        val queue = load(context, PENDING_POPUPS)
        // Removing keys through the keys view drops their entries, and ids that aren't queued are
        // ignored.
        queue.keys.removeAll(scheduleIds)
        save(context, queue.values, PENDING_POPUPS)
    }

    /**
     * Fails for a time not in the future or a reminder no longer stored. The copy uses one
     * scheduleId per record, so a second snooze replaces the first through schedule. Masking the
     * hash keeps the id non-negative: a hash of -5 gives 2147483643.
     */
    internal fun snooze(context: Context, reminder: PersistedReminder, at: Long): Boolean {
        if (at <= System.currentTimeMillis() || !contains(context, reminder.scheduleId)) return false
        val snoozeScheduleId = "${reminder.recordId}:popup-snooze"
        // Repeats and clock alarms are cleared, so schedule never touches the clock app for a
        // snooze.
        val snoozed = reminder.copy(
            scheduleId = snoozeScheduleId,
            notificationId = snoozeScheduleId.hashCode() and Int.MAX_VALUE,
            triggerAtMillis = at,
            repeatWeekdays = emptyList(),
            delivered = false,
            systemAlarmRegistered = false,
            systemAlarmEnabled = false,
            snoozed = true,
        )
        if (!schedule(context, snoozed)) return false
        // The original popup and notification are only removed once the snooze is saved and armed.
        dismissPopup(context, reminder.scheduleId)
        NotificationManagerCompat.from(context).cancel(reminder.notificationId)
        return true
    }

    /**
     * Throws IllegalArgumentException for a trigger not in the future. On Android S and later
     * without exact-alarm permission, an inexact idle-allowed alarm is used. Otherwise
     * setAlarmClock is used when an overlay or full-screen popup is possible, and an exact
     * idle-allowed alarm when neither is.
     */
    private fun registerAlarm(context: Context, reminder: PersistedReminder) {
        require(reminder.triggerAtMillis > System.currentTimeMillis())
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val operation = alarmIntent(context, reminder.scheduleId, reminder.notificationId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.triggerAtMillis, operation)
        } else if (Settings.canDrawOverlays(context) || canShowLockScreenPopup(context)) {
            // This show intent only opens MainActivity for the record, and its request code is
            // XORed with its own constant.
            val launch = PendingIntent.getActivity(
                context,
                reminder.notificationId xor 0x53484F57,
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("homeWidgetKind", "reminder:${reminder.recordId}"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(reminder.triggerAtMillis, launch),
                operation,
            )
        } else {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                reminder.triggerAtMillis,
                operation,
            )
        }
    }

    /**
     * Hour and minute come from the trigger in local time. Days are only sent for repeating
     * reminders. A failure to start the clock app is logged rather than thrown, so schedule still
     * returns true.
     */
    private fun registerSystemAlarm(context: Context, reminder: PersistedReminder) {
        val trigger = Calendar.getInstance().apply { timeInMillis = reminder.triggerAtMillis }
        val intent = Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, trigger.get(Calendar.HOUR_OF_DAY))
            .putExtra(AlarmClock.EXTRA_MINUTES, trigger.get(Calendar.MINUTE))
            .putExtra(AlarmClock.EXTRA_MESSAGE, systemAlarmLabel(reminder))
        if (reminder.repeatWeekdays.isNotEmpty()) {
            intent.putIntegerArrayListExtra(
                AlarmClock.EXTRA_DAYS,
                ArrayList(systemAlarmDays(reminder)),
            )
        }
        intent.putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching {
            context.startActivity(intent)
        }.onFailure {
            Log.w(TAG, "Failed to register system clock alarm", it)
        }
    }

    /**
     * Alarms are searched by label in three forms, so alarms set under the current label, the
     * older label or the bare key are all found. Each search starts its own activity.
     */
    private fun dismissSystemAlarms(context: Context, reminder: PersistedReminder) {
        dismissSystemAlarm(context, systemAlarmLabel(reminder))
        dismissSystemAlarm(context, legacySystemAlarmLabel(reminder))
        dismissSystemAlarm(context, systemAlarmKey(reminder))
    }

    private fun dismissSystemAlarm(context: Context, message: String) {
        val intent = Intent(AlarmClock.ACTION_DISMISS_ALARM)
            .putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_LABEL)
            .putExtra(AlarmClock.EXTRA_MESSAGE, message)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching {
            context.startActivity(intent)
        }.onFailure {
            Log.w(TAG, "Failed to dismiss system clock alarm", it)
        }
    }

    /**
     * A null notificationId means nothing can be matched, so the call returns at once. Otherwise
     * the alarm is cancelled and the PendingIntent itself is invalidated.
     */
    private fun cancelAlarm(context: Context, scheduleId: String, notificationId: Int?) {
        notificationId ?: return
        val intent = alarmIntent(context, scheduleId, notificationId)
        context.getSystemService(AlarmManager::class.java).cancel(intent)
        intent.cancel()
    }

    /**
     * PendingIntent matching ignores extras, so alarms are told apart by the notificationId
     * request code. FLAG_UPDATE_CURRENT swaps in the latest scheduleId extra.
     */
    private fun alarmIntent(context: Context, scheduleId: String, notificationId: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            notificationId,
            Intent(context, ReminderAlarmReceiver::class.java)
                .setAction("${context.packageName}.REMINDER_ALARM")
                .putExtra("scheduleId", scheduleId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * A missing key or an unparsable array yields an empty map. If scheduleIds repeat, the last
     * entry wins.
     */
    private fun load(context: Context, key: String = REMINDERS): MutableMap<String, PersistedReminder> {
        val text = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(key, null) ?: return mutableMapOf()
        return runCatching {
            val array = JSONArray(text)
            buildMap {
                // An entry that fails to parse is skipped alone, so the others are kept.
                for (index in 0 until array.length()) {
                    runCatching { PersistedReminder.fromJson(array.getJSONObject(index)) }
                        .onSuccess { put(it.scheduleId, it) }
                }
            }.toMutableMap()
        }.getOrDefault(mutableMapOf())
    }

    /**
     * Overwrites the whole list under key, and an empty collection writes an empty array. commit
     * writes synchronously and reports whether it succeeded.
     */
    private fun save(
        context: Context,
        reminders: Collection<PersistedReminder>,
        key: String = REMINDERS,
    ): Boolean {
        val array = JSONArray()
        reminders.forEach { array.put(it.toJson()) }
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(key, array.toString())
            .commit()
    }

    /**
     * The hash is written as unsigned hex, uppercase and padded to eight digits: a hash of 255
     * gives 000000FF, and -1 gives FFFFFFFF.
     */
    internal fun systemAlarmKey(reminder: PersistedReminder): String =
        "nornelio ${reminder.scheduleId.hashCode().toUInt().toString(16).uppercase(Locale.US).padStart(8, '0')}"

    /**
     * Whitespace runs collapse to single spaces, and a blank title falls back to a fixed label.
     * Titles over 32 characters keep their first 32, with trailing spaces trimmed, plus an
     * ellipsis.
     */
    internal fun systemAlarmLabel(reminder: PersistedReminder): String {
        val title = reminder.title.replace(Regex("\\s+"), " ").trim()
            .ifEmpty { "慢慢记提醒" }
        return if (title.length <= 32) title else title.take(32).trimEnd() + "…"
    }

    /**
     * Converts Monday-first 1..7 into Calendar constants: 1 becomes MONDAY (2) and 7 becomes
     * SUNDAY (1). Values outside 1..7 and duplicates are dropped.
     */
    internal fun systemAlarmDays(reminder: PersistedReminder): List<Int> =
        reminder.repeatWeekdays.filter { it in 1..7 }
            .distinct()
            .map { if (it == 7) Calendar.SUNDAY else it + 1 }

    /**
     * Builds a candidate from afterMillis's date and the reminder's time of day, then walks
     * forward day by day. Eight checks cover today, possibly already past, plus a full week.
     * Example: Mondays at 08:00 with afterMillis Monday 09:00 yields next Monday 08:00. Returns
     * null without repeats, or when no listed weekday is within 1..7.
     */
    private fun nextRepeatedReminder(
        reminder: PersistedReminder,
        afterMillis: Long,
    ): PersistedReminder? {
        if (reminder.repeatWeekdays.isEmpty()) return null
        val source = Calendar.getInstance().apply { timeInMillis = reminder.triggerAtMillis }
        val candidate = Calendar.getInstance().apply {
            timeInMillis = afterMillis
            set(Calendar.HOUR_OF_DAY, source.get(Calendar.HOUR_OF_DAY))
            set(Calendar.MINUTE, source.get(Calendar.MINUTE))
            set(Calendar.SECOND, source.get(Calendar.SECOND))
            set(Calendar.MILLISECOND, source.get(Calendar.MILLISECOND))
        }
        repeat(8) {
            // Converts back to Monday-first numbering, with Sunday as 7.
            val weekday = candidate.get(Calendar.DAY_OF_WEEK).let {
                if (it == Calendar.SUNDAY) 7 else it - 1
            }
            if (candidate.timeInMillis > afterMillis && weekday in reminder.repeatWeekdays) {
                return reminder.copy(triggerAtMillis = candidate.timeInMillis)
            }
            candidate.add(Calendar.DAY_OF_YEAR, 1)
        }
        return null
    }

    /**
     * Only used for dismissal: the title is cut to 24 characters and the key is appended.
     */
    private fun legacySystemAlarmLabel(reminder: PersistedReminder): String {
        val title = reminder.title.replace(Regex("\\s+"), " ").trim()
            .ifEmpty { "慢慢记提醒" }
            .let { if (it.length > 24) it.take(24).trimEnd() + "…" else it }
        return "$title · ${systemAlarmKey(reminder)}"
    }

    /**
     * Called before each use. For a channel that already exists, this call only updates its name
     * and description and leaves its importance as the user set it.
     */
    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "慢慢记提醒（声音与振动）",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "带声音和振动的日记、回顾与事项提醒"
                enableVibration(true)
            },
        )
    }
}
