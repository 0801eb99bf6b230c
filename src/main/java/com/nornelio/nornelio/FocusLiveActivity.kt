/*
 * Posts or cancels one ongoing countdown notification for a focus session, built from a map of
 * session values. sync cancels the notification when the session is disabled, not running, has no
 * numeric endsAt or has already ended. Otherwise it clears an older progress notification ID and
 * posts a countdown chronometer that targets endsAt and removes itself at that time.
 */
package com.nornelio.nornelio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Live Update notification for focus sessions, showing the current phase,
 * the session title and a countdown to its end timestamp.
 */
object FocusLiveActivity {
    private const val CHANNEL_ID = "nornelio_focus_live_activity_v1"
    private const val NOTIFICATION_ID = 230011
    private const val LEGACY_PROGRESS_NOTIFICATION_ID = 220010

    fun sync(context: Context, values: Map<String, Any?>) {
        val notificationManager =
            context.getSystemService(NotificationManager::class.java)
        // Comparing with true makes missing or non-Boolean values count as false.
        val enabled = values["enabled"] == true
        val running = values["running"] == true
        // endsAt is read as epoch milliseconds from any Number type and compared with
        // System.currentTimeMillis.
        val endsAt = (values["endsAt"] as? Number)?.toLong()
        if (!enabled || !running || endsAt == null || endsAt <= System.currentTimeMillis()) {
            notificationManager.cancel(NOTIFICATION_ID)
            return
        }

        // Removes the notification posted under the older ID so the two do not show together.
        notificationManager.cancel(LEGACY_PROGRESS_NOTIFICATION_ID)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "番茄钟实时状态",
                NotificationManager.IMPORTANCE_LOW,
            )
            channel.description = "在状态胶囊、通知栏和锁屏显示番茄钟倒计时"
            channel.setShowBadge(false)
            notificationManager.createNotificationChannel(channel)
        }

        val phase = values["phase"] as? String ?: "work"
        val sessionTitle = values["title"] as? String ?: ""
        // Any phase other than the two break names, including a missing one, is shown as focus.
        val phaseTitle = when (phase) {
            "shortBreak" -> "短休息"
            "longBreak" -> "长休息"
            else -> "专注"
        }
        // Falls back to MainActivity when the package has no launch intent. The extra tells the
        // app to open the focus_wide view.
        val openIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)
        openIntent
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("homeWidgetKind", "focus_wide")
        // The request code is NOTIFICATION_ID, and FLAG_UPDATE_CURRENT replaces the extras of an
        // existing matching PendingIntent.
        val contentIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // setWhen(endsAt) with a countdown chronometer shows the time remaining. The timeout
        // removes the notification when it ends; for example, 25 minutes left gives 1,500,000 ms.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_reminder)
            .setContentTitle("${phaseTitle}进行中")
            .setContentText(sessionTitle.ifBlank { "点击返回慢慢记" })
            .setColor(Color.rgb(52, 136, 244))
            .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
            .setContentIntent(contentIntent)
            .setWhen(endsAt)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setTimeoutAfter(endsAt - System.currentTimeMillis())

        // The short chip text is capped at 7 characters, and the phase labels used here are
        // shorter than that.
        builder.setShortCriticalText(phaseTitle.take(7))
        builder.setRequestPromotedOngoing(true)
        builder.setStyle(
            NotificationCompat.ProgressStyle()
                .setProgressIndeterminate(true),
        )
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }
}
