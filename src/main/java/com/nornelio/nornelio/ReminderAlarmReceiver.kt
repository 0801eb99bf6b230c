/*
 * Passes the scheduleId extra, or recordId when that is absent, to ReminderAlarmScheduler.deliver;
 * an intent carrying neither does nothing.
 */
package com.nornelio.nornelio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val scheduleId = intent?.getStringExtra("scheduleId")
            ?: intent?.getStringExtra("recordId")
            ?: return
        ReminderAlarmScheduler.deliver(context, scheduleId)
    }
}
