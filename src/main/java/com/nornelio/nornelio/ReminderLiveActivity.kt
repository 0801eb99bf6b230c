/*
 * Shows or clears one ongoing countdown notification for the next reminder, driven by a map of
 * values. sync cancels it when the map is not enabled or the due time has passed. It returns
 * without changing anything when the record id, title or due time is missing or has the wrong
 * type. Otherwise it registers the channel on Android O and later, builds a tap intent carrying
 * the record id, and posts under a fixed ID, so each call replaces the previous notification.
 */
package com.nornelio.nornelio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat

internal object ReminderLiveActivity {
    private const val CHANNEL_ID = "nornelio_upcoming_reminder_live_v1"
    private const val NOTIFICATION_ID = 230010

    fun sync(context: Context, values: Map<String, Any?>) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Only a Boolean true counts as enabled. An absent key, or any other value, cancels the
        // notification.
        if (values["enabled"] != true) { manager.cancel(NOTIFICATION_ID); return }
        // A missing or wrongly typed required value returns early and leaves any notification
        // already shown untouched.
        val recordId = values["recordId"] as? String ?: return
        val title = values["title"] as? String ?: return
        val body = values["body"] as? String ?: ""
        // Accepts any Number, so both Int and Long due times work.
        val dueAt = (values["dueAt"] as? Number)?.toLong() ?: return
        if (dueAt <= System.currentTimeMillis()) { manager.cancel(NOTIFICATION_ID); return }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "即将到期的提醒", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "在支持的系统状态胶囊与通知栏显示最近一条提醒"
                setShowBadge(false)
            }
        )
        // Falls back to an explicit MainActivity intent when the package reports no launch intent.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)
        // A fixed request code with FLAG_UPDATE_CURRENT replaces the extras of an existing
        // PendingIntent, so a tap opens the most recently synced record.
        val pending = PendingIntent.getActivity(
            context, NOTIFICATION_ID,
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("homeWidgetKind", "reminder:$recordId"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Counts down to the due time and dismisses itself once it is reached.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_reminder)
            .setContentTitle(title)
            .setContentText(body)
            .setColor(Color.rgb(155, 120, 233))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(pending)
            .setWhen(dueAt)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setTimeoutAfter(dueAt - System.currentTimeMillis())
            .setShortCriticalText(title.take(7))
            .setRequestPromotedOngoing(true)
            .setStyle(
                NotificationCompat.ProgressStyle().setProgressIndeterminate(true)
            )
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
