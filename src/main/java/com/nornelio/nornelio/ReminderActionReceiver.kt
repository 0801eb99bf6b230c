/*
 * Handles the completion action on a reminder notification. It queues a background
 * "complete_reminder" action for the record, cancels that record's alarm, and dismisses the
 * notification. Intents without a recordId are ignored.
 */
package com.nornelio.nornelio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

class ReminderActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val recordId = intent?.getStringExtra("recordId") ?: return
        val notificationId = intent.getIntExtra("notificationId", -1)
        NornelioWidgetProvider.enqueueBackgroundAction(context, "complete_reminder:$recordId:done")
        ReminderAlarmScheduler.cancel(context, recordId)
        // 仅在带有通知 id 时取消对应通知。
        if (notificationId >= 0) {
            NotificationManagerCompat.from(context).cancel(notificationId)
        }
    }
}
