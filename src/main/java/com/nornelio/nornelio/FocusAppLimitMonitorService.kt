/*
 * Runs a foreground service that polls the foreground app every MONITOR_INTERVAL_MS while the
 * screen is on and unlocked, and passes it to FocusAppLimitController.tick. A screen-state
 * receiver cancels polling on screen-off and calls scheduleMonitor on screen-on or user-present.
 * isMonitorAllowed gates every post, so the polling chain ends on its own while the device is
 * locked and restarts only through a broadcast or a new start command. Each poll first asks the
 * controller whether the service is still required and stops the service when it is not. The
 * companion's update starts or stops the service from outside using that same check.
 */
package com.nornelio.nornelio

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class FocusAppLimitMonitorService : Service() {
    /**
     * Main-looper handler, so polling and the receiver's calls run on the main thread one post at
     * a time.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val screenStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // SCREEN_OFF cancels any pending poll. SCREEN_ON and USER_PRESENT go through
            // scheduleMonitor, which posts nothing while the keyguard is locked, so polling
            // resumes only after unlock.
            if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                handler.removeCallbacks(monitor)
            } else {
                scheduleMonitor()
            }
        }
    }

    private val monitor = object : Runnable {
        override fun run() {
            // The service stops itself from inside the loop once no limit needs it.
            // onServiceStopped runs here and again from onDestroy.
            if (!FocusAppLimitController.isServiceRequired(this@FocusAppLimitMonitorService)) {
                FocusAppLimitController.onServiceStopped(this@FocusAppLimitMonitorService)
                stopSelf()
                return
            }
            // If the screen turned off or locked between posts, the chain ends here without
            // rescheduling, and the receiver restarts it later.
            if (!isMonitorAllowed()) {
                return
            }
            // runCatching logs a failed read or tick, and the next poll below is still posted, so
            // one error does not end monitoring.
            runCatching {
                val foreground = FocusAppLimitController.foregroundPackage(this@FocusAppLimitMonitorService, null)
                FocusAppLimitController.tick(this@FocusAppLimitMonitorService, foreground)
            }.onFailure { error ->
                Log.w(LOG_TAG, "Unable to update focus app limit", error)
            }
            // Rescheduling only while allowed lets the chain stop by itself when the device locks.
            if (isMonitorAllowed()) {
                handler.postDelayed(this, MONITOR_INTERVAL_MS)
            }
        }
    }

    /**
     * The service cannot be bound and is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The screen broadcasts are received through a receiver registered at runtime and held for
        // the service's whole life.
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF).apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // On API 33 and later the receiver is registered as not exported, so only system
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(screenStateReceiver, filter)
        }
        // Calling startForeground in onCreate covers every start made through
        // startForegroundService, which requires the service to enter the foreground promptly.
        startInForeground()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!FocusAppLimitController.isServiceRequired(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Both this line and scheduleMonitor remove pending runs first, so repeated start commands
        // never stack parallel polling chains.
        handler.removeCallbacks(monitor)
        scheduleMonitor()
        return START_STICKY
    }

    override fun onDestroy() {
        // Pending posts are cleared before unregistering so that no monitor run fires after
        // teardown.
        handler.removeCallbacksAndMessages(null)
        unregisterReceiver(screenStateReceiver)
        FocusAppLimitController.onServiceStopped(this)
        super.onDestroy()
    }

    /**
     * Monitoring is allowed only while the screen is interactive and the keyguard is not locked. A
     * missing PowerManager counts as not allowed, and a missing KeyguardManager counts as
     * unlocked.
     */
    private fun isMonitorAllowed(): Boolean {
        val powerManager = getSystemService(PowerManager::class.java)
        if (powerManager == null || !powerManager.isInteractive) {
            return false
        }
        val keyguardManager = getSystemService(KeyguardManager::class.java)
        return keyguardManager == null || !keyguardManager.isKeyguardLocked
    }

    private fun scheduleMonitor() {
        handler.removeCallbacks(monitor)
        if (isMonitorAllowed()) {
            handler.post(monitor)
        }
    }

    /**
     * Creates a silent, low-importance channel on O and later, then posts an ongoing notification.
     * The notification opens the app's launch activity, or has no content intent when there is
     * none.
     */
    private fun startInForeground() {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "强制专注",
                NotificationManager.IMPORTANCE_LOW,
            )
            channel.description = "在后台识别受限应用并执行专注限制"
            channel.setShowBadge(false)
            manager.createNotificationChannel(channel)
        }
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = openIntent?.let {
            PendingIntent.getActivity(
                this,
                0,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("强制专注正在运行")
            .setContentText("正在根据使用量数据限制所选应用")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(pendingIntent)
            .build()
        // Android 14 and later take an explicit foreground service type, passed here as special
        // use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val CHANNEL_ID = "focus_app_limits"
        private const val NOTIFICATION_ID = 320003
        private const val LOG_TAG = "NornelioFocusLimit"
        private const val MONITOR_INTERVAL_MS = 750L

        /**
         * Starts the service when any limit needs it and stops it otherwise. runCatching swallows
         * a refused start, such as a background foreground-service start being blocked.
         */
        fun update(context: Context) {
            if (FocusAppLimitController.isServiceRequired(context)) {
                runCatching {
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, FocusAppLimitMonitorService::class.java),
                    )
                }
            } else {
                context.stopService(Intent(context, FocusAppLimitMonitorService::class.java))
            }
        }

        fun restore(context: Context) {
            update(context)
        }
    }
}
