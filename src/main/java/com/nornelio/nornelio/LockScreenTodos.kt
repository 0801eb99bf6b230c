package com.nornelio.nornelio

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

object LockScreenTodos {
    private const val PREFS = "nornelio_home_widgets"
    const val SNAPSHOT_KEY = "lockScreenTodos"
    private const val CHANNEL = "nornelio_today_todos_v1"
    /**
     * One id serves as the notification id and as the request code of both PendingIntents, so each
     * refresh replaces the earlier notification and alarm instead of adding new ones.
     */
    const val ID = 230012

    fun refresh(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val source = prefs.getString(SNAPSHOT_KEY, null)
        val ids = prefs.getString("calendarTodoIds", "").orEmpty().split('\u001f')
        val completedValues = prefs.getString("calendarTodoCompleted", "").orEmpty()
            .split('\u001f')
        val completion = ids.mapIndexedNotNull { index, id ->
            completedValues.getOrNull(index)?.toBooleanStrictOrNull()?.let { id to it }
        }.toMap()
        val now = System.currentTimeMillis()
        val (privateVisible, todos) = lockScreenTodos(source, now, completion)
        val reminder = currentLockScreenReminder(source, now)
        val manager = context.getSystemService(NotificationManager::class.java)
        // The alarm is set or cleared before the early return below, so cancelling the
        // notification still keeps the next wakeup, and a result of 0 clears any pending alarm.
        val scheduledRefresh = nextRefresh(source, now, completion)
        schedule(context, scheduledRefresh)
        if ((todos.isEmpty() && reminder == null) ||
            !NotificationManagerCompat.from(context).areNotificationsEnabled()
        ) {
            manager.cancel(ID)
            return
        }

        // The channel is recreated on every refresh. Creating an existing channel id again does
        // not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL,
                "锁屏今日待办",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "安静显示今日未完成待办，全部完成后收起"
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.setShowBadge(false)
            manager.createNotificationChannel(channel)
        }

        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        launchIntent.putExtra("homeWidgetKind", "lock_screen_reminders")
        // FLAG_UPDATE_CURRENT makes the reused request code carry this intent's extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            ID,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val reminderMode = reminder != null
        val summary = when {
            reminderMode && todos.isNotEmpty() -> "${todos.size}"
            reminderMode -> reminder.title
            else -> "${todos.size}"
        }
        val title = if (reminderMode) reminder.title else summary
        val collapsedText = when {
            reminderMode -> {
                val body = reminder.body
                if (body.isBlank()) "" else body
            }
            privateVisible -> {
                val first = todos.first()
                "${first.time}  ${first.title}".trim()
            }
            else -> summary
        }
        val expanded = NotificationCompat.InboxStyle()
            .setBigContentTitle(title)
        if (reminderMode) {
            expanded.addLine(reminder.title)
            reminder.body.takeIf { it.isNotBlank() }?.let(expanded::addLine)
        }
        if (privateVisible) {
            todos.take(3).forEach { todo ->
                expanded.addLine("${todo.time}  ${todo.title}".trim())
            }
        } else {
            if (todos.isNotEmpty()) expanded.addLine("解锁后查看今日安排")
        }
        if (privateVisible && todos.size > 3) expanded.setSummaryText("${todos.size - 3} 项 · 点击查看全部")

        val publicVersion = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_reminder)
            .setContentTitle("")
            .setContentText(
                if (reminderMode) "解锁后查看内容" else summary
            )
            .setContentIntent(pendingIntent)
            .build()

        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_reminder)
            .setContentTitle(title)
            .setContentText(collapsedText)
            .setStyle(expanded)
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPublicVersion(publicVersion)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
        // Example: at 10:00 with a refresh due at 10:30, the notification times out after
        // 1,800,000 ms. When the refresh is 0, no timeout is set.
        if (scheduledRefresh > now) builder.setTimeoutAfter(scheduledRefresh - now)
        val notification = builder.build()

        try {
            // If notify throws SecurityException, nothing is posted and refresh ends normally; the
            // alarm is already scheduled by then.
            manager.notify(ID, notification)
        } catch (_: SecurityException) {
        }
    }

    /** Next time the notification must be rebuilt, or 0 when nothing is left to show. */
    private fun nextRefresh(
        source: String?,
        now: Long,
        completion: Map<String, Boolean>
    ): Long {
        // An unparsable or missing snapshot means no alarm.
        val snapshot = runCatching { JSONObject(source.orEmpty()) }.getOrNull() ?: return 0L
        val array = snapshot.optJSONArray("tasks") ?: JSONArray()
        // This check ignores startAt, excludedDates and dueDate, so any incomplete task keeps
        // refreshes going. The completion map overrides each task's stored flag.
        val hasIncompleteTasks = snapshot.optBoolean("enabled", false) &&
            (0 until array.length()).any { index ->
                val item = array.optJSONObject(index) ?: return@any false
                completion[item.optString("id")]?.not() ?: item.optBoolean("completed", false).not()
            }
        val reminders = snapshot.optJSONArray("reminders")
        // Future startAt and removeAt values of every reminder are alarm points. A missing value
        // reads as 0 and is dropped by the now filter.
        val reminderAlarms = reminders?.let { values ->
            (0 until values.length()).flatMap { index ->
                val item = values.optJSONObject(index) ?: return@flatMap emptyList()
                listOf(item.optLong("startAt"), item.optLong("removeAt"))
                    .filter { it > now }
            }
        }.orEmpty()
        // A reminder is active once started and until removeAt. A removeAt of 0 means it never
        // ends.
        val hasActiveReminder = reminders?.let { values ->
            (0 until values.length()).any { index ->
                val item = values.optJSONObject(index) ?: return@any false
                val start = item.optLong("startAt")
                val end = item.optLong("removeAt")
                start <= now && (end == 0L || end > now)
            }
        } == true
        if (!hasIncompleteTasks && reminderAlarms.isEmpty() && !hasActiveReminder) return 0L

        // The default refresh is the next local midnight. Example: at 21:15 it is 00:00 of the
        // following day.
        val calendar = Calendar.getInstance().apply {
            timeInMillis = now
            add(Calendar.DATE, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        var next = calendar.timeInMillis
        // A task start later today moves the refresh earlier. Completed tasks are included here
        // too.
        for (index in 0 until array.length()) {
            val start = array.optJSONObject(index)?.optLong("startAt") ?: 0L
            if (start > now && start < next) next = start
        }
        // Example: if midnight is next, a task starts at 14:00, and a reminder ends at 13:30, the
        // result is 13:30.
        return reminderAlarms.filter { it < next }.minOrNull() ?: next
    }

    private fun schedule(context: Context, at: Long) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val intent = Intent(context, LockScreenTodosReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Because the intent and request code are the same on every call, this cancel or set acts
        // on the one alarm left by the previous refresh.
        if (at == 0L) {
            alarmManager.cancel(pendingIntent)
        } else {
            // RTC_WAKEUP fires on wall-clock time and wakes the device. setAndAllowWhileIdle lets
            // it run in doze, though the system may deliver it later.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent)
        }
    }
}

// Lock-screen list logic built on plain JSON, with no Android framework types.
// A task due on a later day is shown today only when its plannedDates include today.
fun currentLockScreenReminder(source: String?, now: Long = System.currentTimeMillis()): LockScreenReminder? {
    // Missing or unparsable JSON, or no reminders array, yields no reminder.
    val root = runCatching { JSONObject(source.orEmpty()) }.getOrNull() ?: return null
    val reminders = root.optJSONArray("reminders") ?: return null
    return (0 until reminders.length())
        .mapNotNull { index ->
            val item = reminders.optJSONObject(index) ?: return@mapNotNull null
            val startAt = item.optLong("startAt")
            val removeAt = item.optLong("removeAt")
            // A reminder qualifies once startAt has passed and removeAt is either 0 or still in
            // the future.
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
    // Dates are compared as yyyy-MM-dd strings in the default time zone. Fixed-width zero padding
    // makes string order match date order.
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
    val tasks = root.optJSONArray("tasks") ?: return true to emptyList()
    val todos = (0 until tasks.length()).mapNotNull { index ->
        val item = tasks.optJSONObject(index) ?: return@mapNotNull null
        val id = item.optString("id")
        // A completion entry for this id takes precedence over the stored flag.
        val isCompleted = completion[id] ?: item.optBoolean("completed", false)
        // Completed tasks and tasks whose startAt lies in the future are dropped. A missing
        // startAt reads as 0, so the task passes.
        if (isCompleted || item.optLong("startAt") > now) return@mapNotNull null
        val excluded = item.optJSONArray("excludedDates")
        if (excluded != null && (0 until excluded.length()).any { excluded.optString(it) == today }) {
            return@mapNotNull null
        }
        val dueDate = item.optString("dueDate")
        val planned = item.optJSONArray("plannedDates")
        // Example: with today 2 days before dueDate, the task appears only if plannedDates lists
        // today. A task with no dueDate, or due today or earlier, skips this check.
        if (dueDate.isNotEmpty() && dueDate > today) {
            val plannedToday = planned != null &&
                (0 until planned.length()).any { planned.optString(it) == today }
            if (!plannedToday) return@mapNotNull null
        }
        // An overdue task shows the overdue label in place of its time. Other tasks show their
        // stored time, which may be empty.
        val time = when {
            dueDate.isEmpty() -> item.optString("time")
            dueDate < today -> "已逾期"
            else -> item.optString("time")
        }
        LockScreenTodo(id = id, title = item.optString("title"), time = time)
    }
    return root.optBoolean("showTitles", true) to todos
}
