/*
 * Forwards any received broadcast to FocusAlarmScheduler.receive, ignoring the intent.
 */
package com.nornelio.nornelio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class FocusAlarmRestoreReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    FocusAlarmScheduler.receive(context, null)
  }
}
