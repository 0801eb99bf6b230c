/*
 * Runs a foreground service that shows pending reminders as a dimmed, centred overlay window above
 * other apps. On creation it posts a silent, ongoing notification and builds a
 * ReminderPopupContent whose attach callback swaps the current overlay view for a newly measured
 * one. It also registers a receiver for screen and dismiss broadcasts. Start commands, broadcasts
 * and configuration changes all go through refresh, which reloads reminders from
 * ReminderAlarmScheduler and then shows the content, hides the window or stops the service. The
 * window field is shared by the attach callback, hideWindow and onDestroy.
 */
package com.nornelio.nornelio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.WindowManager

import androidx.core.app.NotificationCompat

/** Hosts the reminder sheet as a window over other apps. */
internal class ReminderPopupService : Service() {
    companion object {
        const val WINDOW_TITLE = "NornelioReminderPopup"
        private const val CHANNEL = "nornelio_reminder_popup_status"
        private const val NOTIFICATION = 1_947_300_032
    }

    private var window: View? = null
    /**
     * Assigned in onCreate before the receiver is registered, so a broadcast cannot reach refresh
     * while this is still uninitialized.
     */
    private lateinit var content: ReminderPopupContent
    // Removes the overlay when the screen turns off and rebuilds it on the other power events.
    private val receiver = object : BroadcastReceiver() {
        // The dismiss action, screen-on and user-present all fall through to refresh, which hides
        // the window and stops the service itself when nothing is pending.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_OFF) {
                hideWindow()
            } else refresh()
        }
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "待办弹窗显示状态", NotificationManager.IMPORTANCE_LOW).apply {
                setSound(null, null)
                enableVibration(false)
            },
        )
        startForeground(
            NOTIFICATION,
            NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification_reminder)
                .setContentTitle("待办提醒待处理")
                .setSilent(true)
                .setOngoing(true)
                .build(),
        )
        content = ReminderPopupContent(
            ContextThemeWrapper(this, R.style.ReminderPopupTheme),
            { view ->
                val manager = getSystemService(WindowManager::class.java)
                // Removing the previous view first keeps at most one overlay attached, so later
                // views replace earlier ones instead of stacking.
                window?.let(manager::removeView)
                val metrics = resources.displayMetrics
                val isPicker = view.tag == "reminder-custom-picker"
                val width = if (isPicker) {
                    // With density 3 and 1080 px width, the picker gets min(1260, 1080 - 48) =
                    // 1032 px and other views get min(1200, 1015) = 1015 px.
                    minOf((420 * metrics.density).toInt(), metrics.widthPixels - (16 * metrics.density).toInt())
                } else {
                    minOf((400 * metrics.density).toInt(), (metrics.widthPixels * 0.94).toInt())
                }
                val maxHeight = if (isPicker) {
                    val largeFont = resources.configuration.fontScale >= 1.5f
                    val margin = if (largeFont) 80 else 100
                    // With 2400 px height and density 3, a normal font gives min(2160, 2400 - 300)
                    // = 2100 px, and a font scale of 1.5 or more gives min(2160, 2400 - 240) =
                    // 2160 px.
                    minOf((metrics.heightPixels * 0.9).toInt(), metrics.heightPixels - (margin * metrics.density).toInt())
                } else (metrics.heightPixels * 0.82).toInt()
                // The exact width with an at-most height lets measuredHeight follow the content,
                // and the window height is then capped at maxHeight.
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST),
                )
                manager.addView(
                    view,
                    WindowManager.LayoutParams(
                        width,
                        view.measuredHeight.coerceAtMost(maxHeight),
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND or
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT,
                    ).apply {
                        gravity = Gravity.CENTER
                        dimAmount = 0.46f
                        title = WINDOW_TITLE
                    },
                )
                window = view
            },
            ::stopSelf,
        )
        val filter = IntentFilter("com.nornelio.nornelio.DISMISS_REMINDER_POPUP").apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // From Android 13 a receiver for non-system actions needs an export flag, and NOT_EXPORTED
        // limits the custom dismiss action to this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else registerReceiver(receiver, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without overlay permission, addView would fail, so the service stops before touching the
        // WindowManager.
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return START_NOT_STICKY }
        refresh(intent)
        // START_STICKY asks the system to recreate the service while reminders remain.
        return if (content.pending.isEmpty()) START_NOT_STICKY else START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun refresh(intent: Intent? = null) {
        // Rebuild the queue from persisted reminders, keeping the currently shown one in focus.
        val active = content.pending.keys.firstOrNull()
        content.pending.clear()
        ReminderAlarmScheduler.pendingPopups(this).forEach(content::enqueue)
        active?.let(content::focus)
        // Restored UI state is applied only if the decoded reminder is still pending after the
        // reload.
        if (intent != null && intent.hasExtra("snoozeExpanded")) {
            val model = ReminderPopupActivity.decode(intent.getStringExtra("reminder"))
                ?.takeIf { content.pending.containsKey(it.scheduleId) }
            if (model != null) {
                content.focus(model.scheduleId)
                content.snoozeExpanded = intent.getBooleanExtra("snoozeExpanded", false)
                // A missing extra yields null rather than 0, so "no custom time" stays distinct
                // from a zero timestamp.
                content.customTimeMillis = if (intent.hasExtra("customTimeMillis")) {
                    intent.getLongExtra("customTimeMillis", 0L)
                } else {
                    null
                }
            }
        }
        // This is checked again because overlay permission can be revoked while the service is
        // running.
        if (content.pending.isEmpty() || !Settings.canDrawOverlays(this)) {
            hideWindow(); stopSelf(); return
        }
        // Keep the service alive but hidden until the screen becomes available again.
        if (!ReminderPopupActivity.screenAvailable(this)) { hideWindow(); return }
        // If attaching the overlay throws, the error is logged and the service stops instead of
        // crashing.
        runCatching { content.show() }.onFailure {
            Log.w("ReminderPopup", "Unable to attach reminder overlay", it); stopSelf()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); refresh() }
    override fun onDestroy() {
        content.dispose()
        unregisterReceiver(receiver)
        hideWindow()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * removeView is guarded because the view may already be detached, and the field is cleared
     * either way.
     */
    private fun hideWindow() {
        window?.let { view ->
            runCatching { getSystemService(WindowManager::class.java).removeView(view) }
        }
        window = null
    }
}
