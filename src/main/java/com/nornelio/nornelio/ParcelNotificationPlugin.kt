/*
 * Bridges the parcel inbox to Flutter over the "nornelio/parcels" method channel for one activity.
 * Construction registers a non-exported receiver for the inbox broadcast and installs the call
 * handler. When the broadcast arrives, the receiver invokes "pending" on the channel with no
 * arguments, as a bare signal. The handler answers status, toggle, read, acknowledge and settings
 * calls. dispose removes the handler and unregisters the receiver, undoing both.
 */
package com.nornelio.nornelio

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class ParcelNotificationPlugin(
    private val activity: Activity,
    messenger: BinaryMessenger
) {
    private val channel = MethodChannel(messenger, "nornelio/parcels")
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == ParcelNotificationInbox.ACTION) channel.invokeMethod("pending", null)
        }
    }

    init {
        val filter = IntentFilter(ParcelNotificationInbox.ACTION)
        // From API 33, dynamically registered receivers need an explicit export flag; not exported
        // means broadcasts from other apps cannot reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(receiver, filter)
        }
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "status" -> result.success(
                    mapOf(
                        "enabled" to ParcelNotificationInbox.enabled(activity),
                        "authorized" to authorized()
                    )
                )
                "setEnabled" -> {
                    // Only a Boolean true argument enables capture; null or any other value
                    // disables it, which also clears pending entries.
                    ParcelNotificationInbox.setEnabled(activity, call.arguments == true)
                    result.success(null)
                }
                "pending" -> result.success(ParcelNotificationInbox.pending(activity))
                "acknowledge" -> {
                    // A missing or non-string id becomes an empty string, which matches no stored
                    // UUID, so nothing is removed.
                    ParcelNotificationInbox.acknowledge(activity, call.arguments as? String ?: "")
                    result.success(null)
                }
                "openSettings" -> {
                    val component = ComponentName(activity, PaymentNotificationListenerService::class.java)
                    val detail = Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                        .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", component.flattenToString())
                    // Below Android 11, or when the detail screen fails to start, falls back to
                    // the general notification listener list.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || runCatching { activity.startActivity(detail) }.isFailure) {
                        activity.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun authorized(): Boolean {
        val component = ComponentName(activity, PaymentNotificationListenerService::class.java)
        val enabled = Settings.Secure.getString(activity.contentResolver, "enabled_notification_listeners").orEmpty()
        // The secure setting lists enabled listeners as colon-separated flattened component names;
        // access counts as granted when one of them parses equal to the listener service
        // component.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == component }
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
        activity.unregisterReceiver(receiver)
    }
}
