/*
 * Reports an automatic ledger result to the user. It posts a high-importance notification when
 * posting is allowed and enabled, and otherwise shows a long toast on the main thread. Tapping the
 * notification opens the app's launch activity, carrying the record id under EXTRA_RECORD_ID when
 * one is given. Real results share one notification id, so each replaces the last, while test
 * messages use the id one below it. cancelAwaiting clears that shared id only when its current
 * title is "待补充信息".
 */
package com.nornelio.nornelio

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

internal object AutomaticLedgerFeedback {
    const val EXTRA_RECORD_ID = "automaticLedgerRecordId"
    private const val CHANNEL_ID = "automatic_ledger_success"
    private const val NOTIFICATION_ID = 310_002

    fun show(
        context: Context,
        provider: String,
        kind: String,
        amount: String,
        test: Boolean = false,
        recordId: String? = null,
        awaitingAnnotation: Boolean = false,
    ) {
        // Real results still awaiting annotation get no feedback here, but test calls always
        // proceed.
        if (awaitingAnnotation && !test) return
        val text = if (test) "提示正常，真实支付后会自动记账" else "${provider}${kind} ¥$amount 已自动记账"
        val manager = context.getSystemService(NotificationManager::class.java)
        // Channels exist only from API 26. Creating the channel again on each call is allowed, and
        // Android keeps the user's own importance setting for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "自动记账结果", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "支付、转账或红包自动记账后的确认通知"
                    enableVibration(true)
                },
            )
        }
        // Below API 33 no runtime permission is needed, while on 33 and above POST_NOTIFICATIONS
        // must be granted. In both cases notificationsEnabled must also pass.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            notificationsEnabled(context)
        ) {
            // tap is null when the package has no launch intent, which leaves the notification
            // without a tap action. Because the request code is always 0 with FLAG_UPDATE_CURRENT,
            // a later record id overwrites the extras of the earlier PendingIntent.
            val tap = context.packageManager
                .getLaunchIntentForPackage(context.packageName)
                ?.apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    recordId?.let { putExtra(EXTRA_RECORD_ID, it) }
                }
                ?.let {
                    PendingIntent.getActivity(
                        context,
                        0,
                        it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                }
            manager.notify(
                if (test) NOTIFICATION_ID - 1 else NOTIFICATION_ID,
                NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(if (test) "自动记账提示测试" else "自动记账成功")
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(tap)
                    .build(),
            )
        } else {
            // The toast is posted to the main looper, so show() can also fall back from a thread
            // without a looper.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, "慢慢记：$text", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun cancelAwaiting(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Only this app's active notifications are scanned, and the loop stops after the first
        // match is cancelled.
        for (notification in manager.activeNotifications) {
            if (notification.id == NOTIFICATION_ID &&
                notification.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "待补充信息"
            ) {
                manager.cancel(NOTIFICATION_ID)
                return
            }
        }
    }

    fun notificationsEnabled(context: Context): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val channel = context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(CHANNEL_ID)
        // A missing channel counts as enabled, because show() creates it before posting. Only a
        // channel the user has set to IMPORTANCE_NONE disables posting.
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }
}
