package com.nornelio.nornelio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fired by the alarm LockScreenTodos sets for the next change: rebuilds the notification. */
class LockScreenTodosReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        LockScreenTodos.refresh(context)
    }
}
