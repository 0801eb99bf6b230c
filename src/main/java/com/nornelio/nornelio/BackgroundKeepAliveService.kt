/*
 * Runs a low-priority foreground service for as long as privacy consent is given and either the
 * stored flag is on or accessibility is enabled or rebinding together with one of two feature
 * flags; while it runs, it tries to restore accessibility about once a minute. Callers use the
 * companion's setEnabled or restore, which route through update to start or stop the service.
 * onStartCommand checks the same condition again, promotes the service to the foreground and then
 * starts the recovery loop on the main looper. The screen receiver pauses that loop on screen off
 * and resumes it on screen on or unlock. The static running flag mirrors whether the service is
 * active.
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

class BackgroundKeepAliveService : Service() {
    private val recoveryHandler = Handler(Looper.getMainLooper())
    /**
     * Both SCREEN_ON and USER_PRESENT call scheduleRecovery, which declines while the keyguard is
     * locked, so a screen-on behind the lock screen does nothing until USER_PRESENT arrives.
     */
    private val screenStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                recoveryHandler.removeCallbacks(recoveryRunnable)
                return
            }

            scheduleRecovery()
        }
    }

    /**
     * Each run rechecks isRequired first, so the service stops itself once consent or the feature
     * flags are turned off, even if no caller asked it to stop.
     */
    private val recoveryRunnable = object : Runnable {
        override fun run() {
            // Clears running before stopping, matching onStartCommand and onDestroy, so isRunning
            // reports false as soon as the decision is made.
            if (!isRequired(this@BackgroundKeepAliveService)) {
                running = false
                DiagnosticLog.recordAccessibility("keep_alive_stopped", mapOf("reason" to "not_required"))
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return
            }

            // Not rescheduled while the screen is off or locked; the screen receiver restarts it.
            if (!isRecoveryAllowed()) return

            // A failure to check or restore is only logged; it does not end the loop.
            try {
                if (AccessibilityRecovery.isWriteSecureSettingsGranted(this@BackgroundKeepAliveService)) {
                    AccessibilityRecovery.restoreIfNeeded(this@BackgroundKeepAliveService, "keep_alive")
                }
            } catch (error: Exception) {
                Log.w(LOG_TAG, "Unable to check accessibility recovery", error)
                DiagnosticLog.recordAccessibility("keep_alive_check_failed", mapOf("errorType" to error.javaClass.simpleName), 60_000L)
            } finally {
                // Reposting from finally keeps the loop going after an exception; the next run
                // checks isRecoveryAllowed again, so the chain breaks as soon as the screen is off
                // or locked.
                recoveryHandler.postDelayed(this, ACCESSIBILITY_RECOVERY_INTERVAL_MS)
            }
        }
    }

    /**
     * The receiver is registered here and unregistered in onDestroy, so the two lifetimes match;
     * on API 33 and later it is registered as not exported.
     */
    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF).apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(screenStateReceiver, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promotion to the foreground is attempted only when isRequired passes, and it must happen
        // here because startForegroundService was used on API 26 and later.
        if (!isRequired(this) || !startInForeground()) {
            running = false
            DiagnosticLog.recordAccessibility("keep_alive_stopped", mapOf("reason" to "not_required_or_start_failed"))
            recoveryHandler.removeCallbacks(recoveryRunnable)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            // START_NOT_STICKY keeps the system from recreating a service that has just decided it
            // should not run.
            return START_NOT_STICKY
        }

        // Set only after startForeground succeeded; a null intent means the system restarted the
        // service because of START_STICKY, and that is logged as stickyRestart.
        running = true
        DiagnosticLog.recordAccessibility("keep_alive_started", mapOf("stickyRestart" to (intent == null)))
        scheduleRecovery()
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        DiagnosticLog.recordAccessibility("keep_alive_destroyed")
        recoveryHandler.removeCallbacks(recoveryRunnable)
        unregisterReceiver(screenStateReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Returns false instead of throwing, so onStartCommand can stop cleanly when the system
     * refuses foreground promotion.
     */
    private fun startInForeground(): Boolean = try {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "后台保活服务",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "保持慢慢记的自动记账和提醒服务在后台运行"
                setShowBadge(false)
            }
            manager.createNotificationChannel(channel)
        }

        // If the package has no launch intent, contentIntent is null and tapping the notification
        // opens nothing.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val contentIntent = launchIntent?.let {
            PendingIntent.getActivity(
                this,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("慢慢记正在后台运行")
            .setContentText("后台服务正在运行")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(contentIntent)
            .build()
        // On API 34 and later, startForeground is given the special-use type explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        true
    } catch (error: Exception) {
        Log.w(LOG_TAG, "Unable to promote background service to foreground", error)
        DiagnosticLog.recordAccessibility("keep_alive_start_failed", mapOf("errorType" to error.javaClass.simpleName))
        false
    }

    companion object {
        private const val PREFS = "background_keep_alive"
        private const val ENABLED = "enabled"
        private const val ACCESSIBILITY_RECOVERY_INTERVAL_MS = 60_000L
        const val CHANNEL_ID = "background_keep_alive"
        private const val NOTIFICATION_ID = 320001
        private const val LOG_TAG = "NornelioAutoLedger"
        /**
         * Volatile because the service writes the flag while other callers read it through
         * isRunning.
         */
        @Volatile
        private var running = false

        internal fun isRunning(): Boolean = running

        fun isEnabled(context: Context): Boolean = context
            .getSharedPreferences(PREFS, MODE_PRIVATE)
            .getBoolean(ENABLED, false)

        /**
         * Consent is always needed. Example: consent true, stored flag false, accessibility
         * enabled, queue off, compatibility on gives true; with consent false the result is false
         * whatever the other flags are.
         */
        private fun isRequired(context: Context): Boolean = PrivacyConsent.isAccepted(context) &&
            (
                isEnabled(context) ||
                    AccessibilityRecovery.isServiceEnabledOrRebinding(context) &&
                    (
                        PaymentEventQueue.isEnabled(context) ||
                            AutomaticLedgerQuickNotification.isColorOsCompatibilityEnabled(context)
                        )
                )

        /**
         * The new value is written before update because update reads it through isRequired.
         * Example: previous false, enabled true, startForegroundService throws, so the flag goes
         * back to false and the method returns false.
         */
        fun setEnabled(context: Context, enabled: Boolean): Boolean {
            val previous = isEnabled(context)
            context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(ENABLED, enabled).apply()
            val updated = update(context)
            if (!updated) {
                context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(ENABLED, previous).apply()
            }
            return updated
        }

        /**
         * Stops the service when it is not required, otherwise starts it; any exception is logged
         * and turned into false.
         */
        private fun update(context: Context): Boolean = runCatching {
            if (!isRequired(context)) {
                context.stopService(Intent(context, BackgroundKeepAliveService::class.java))
            } else {
                val intent = Intent(context, BackgroundKeepAliveService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
        }.fold(
            onSuccess = { true },
            onFailure = { error ->
                Log.w(LOG_TAG, "Unable to update background foreground service", error)
                DiagnosticLog.recordAccessibility("keep_alive_request_failed", mapOf("errorType" to error.javaClass.simpleName), 60_000L)
                false
            },
        )

        /**
         * Ignores the result, unlike setEnabled, so no stored value is rolled back.
         */
        fun restore(context: Context) {
            update(context)
        }
    }

    /**
     * A missing PowerManager counts as non-interactive and blocks recovery, but a missing
     * KeyguardManager counts as unlocked and allows it.
     */
    private fun isRecoveryAllowed(): Boolean {
        val powerManager = getSystemService(PowerManager::class.java)
        if (powerManager?.isInteractive != true) return false

        val keyguardManager = getSystemService(KeyguardManager::class.java)
        return keyguardManager?.isKeyguardLocked != true
    }

    private fun scheduleRecovery() {
        // Removing the runnable first stops onStartCommand and the receiver from building two
        // parallel 60-second chains.
        recoveryHandler.removeCallbacks(recoveryRunnable)
        if (isRecoveryAllowed()) {
            recoveryHandler.post(recoveryRunnable)
        }
    }
}
