/*
 * After a broadcast, restarts the keep-alive and app-limit monitor services through their restore
 * calls.
 */
package com.nornelio.nornelio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class KeepAliveBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        BackgroundKeepAliveService.restore(context)
        FocusAppLimitMonitorService.restore(context)
    }
}
