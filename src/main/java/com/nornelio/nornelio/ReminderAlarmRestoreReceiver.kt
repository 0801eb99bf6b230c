/*
 * Calls ReminderAlarmScheduler.rescheduleAll for any broadcast it receives, whatever the intent
 * carries.
 */
package com.nornelio.nornelio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderAlarmRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        ReminderAlarmScheduler.rescheduleAll(context)
    }
}
