/*
 * Keeps the app's PaymentAccessibilityService authorized and tracks whether it is actually
 * running, using one shared-preferences file plus an in-process flag. The service reports connect,
 * heartbeat and destroy events, which store a running flag and a last-heartbeat time. Readers
 * combine these with the secure ENABLED_ACCESSIBILITY_SERVICES list to judge whether the service
 * is enabled, responding or stale. When the automatic ledger or ColorOS compatibility is on and
 * WRITE_SECURE_SETTINGS is held, a five-minute inexact alarm fires AccessibilityRecoveryReceiver,
 * which calls restoreIfNeeded. That method either finishes a pending legacy rebind or re-adds the
 * component after a ColorOS o-stop exit, with a two-minute cooldown between such re-add attempts.
 */
package com.nornelio.nornelio

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.ApplicationExitInfo
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

object AccessibilityRecovery {
    private const val PREFS = "automatic_ledger"
    private const val WAS_ENABLED =
        "accessibility_was_enabled"
    private const val PENDING_REBIND_SERVICE =
        "accessibility_pending_rebind_service"
    private const val PENDING_REBIND_AT =
        "accessibility_pending_rebind_at"
    private const val LAST_RECOVERY_ATTEMPT =
        "accessibility_last_recovery_attempt"
    private const val SERVICE_RUNNING =
        "accessibility_service_running"
    private const val LAST_HEARTBEAT =
        "accessibility_service_heartbeat"
    /**
     * A heartbeat counts as stale once it is 90 s old, which is three write intervals, so two
     * missed persisted heartbeats still leave it fresh.
     */
    private const val SERVICE_HEARTBEAT_TIMEOUT_MS =
        90_000L
    private const val HEARTBEAT_WRITE_INTERVAL_MS =
        30_000L
    private const val RECOVERY_COOLDOWN_MS =
        2 * 60_000L
    private const val RECOVERY_INTERVAL_MS =
        5 * 60_000L
    private const val ACTION_RECOVERY_ALARM =
        "com.nornelio.nornelio.ACCESSIBILITY_RECOVERY_ALARM"
    /**
     * Entries in ENABLED_ACCESSIBILITY_SERVICES are flattened component names joined by this
     * character.
     */
    private const val SEPARATOR = ':'
    private const val LOG_TAG = "NornelioAutoLedger"

    /**
     * True only while the service has connected in this process and has not been destroyed; it
     * starts false in every new process, so heartbeat checks report stale until the service
     * connects again there.
     */
    @Volatile
    private var serviceConnected = false
    fun isWriteSecureSettingsGranted(
        context: Context
    ): Boolean =
        context.checkSelfPermission(
            Manifest.permission.WRITE_SECURE_SETTINGS
        ) == PackageManager.PERMISSION_GRANTED
    /**
     * Compares parsed component names rather than raw strings, so an entry in either the short or
     * the fully qualified class form matches; a null setting means nothing is enabled.
     */
    fun isServiceEnabled(
        context: Context
    ): Boolean {
        val component = ComponentName(
            context,
            PaymentAccessibilityService::class.java
        )
        val enabledServices =
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
        return enabledServices
            .split(SEPARATOR)
            .any { enabled ->
                ComponentName
                    .unflattenFromString(
                        enabled
                    ) == component
            }
    }
    fun isServiceResponding(
        context: Context
    ): Boolean =
        isServiceEnabled(context) &&
                !isServiceHeartbeatStale(
                    context
                )
    /**
     * Kotlin binds && tighter than ||, so this is enabled OR (pending rebind AND previously
     * enabled AND permission held); for example, a disabled component with a pending rebind but no
     * permission gives false.
     */
    fun isServiceEnabledOrRebinding(
        context: Context
    ): Boolean =
        isServiceEnabled(context) ||
                hasPendingRebind(
                    context
                ) &&
                wasServiceEnabled(context) &&
                isWriteSecureSettingsGranted(
                    context
                )
    /**
     * True when the service connected at some point but is now neither enabled nor waiting on a
     * pending rebind that could restore it.
     */
    fun shouldRemindAuthorization(
        context: Context
    ): Boolean =
        wasServiceEnabled(context) &&
                !isServiceEnabledOrRebinding(
                    context
                )
    /**
     * heartbeatAgeMs is null when no heartbeat was ever stored, and lastRecoveryAttemptMs stays 0
     * until a ColorOS restore has been tried.
     */
    internal fun diagnosticState(
        context: Context
    ): Map<String, Any?> {
        val preferences = context.getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE
        )
        val heartbeat = preferences.getLong(
            LAST_HEARTBEAT,
            0L
        )
        return mapOf(
            "componentAuthorized" to isServiceEnabled(
                context
            ),
            "repairAuthorized" to isWriteSecureSettingsGranted(
                context
            ),
            "automaticLedgerEnabled" to PaymentEventQueue.isEnabled(
                context
            ),
            "compatibilityEnabled" to AutomaticLedgerQuickNotification.isColorOsCompatibilityEnabled(
                context
            ),
            "connectedInProcess" to serviceConnected,
            "lastKnownRunning" to preferences.getBoolean(
                SERVICE_RUNNING,
                false
            ),
            "heartbeatStale" to isServiceHeartbeatStale(context),
            "lastHeartbeatMs" to heartbeat,
            "heartbeatAgeMs" to if (heartbeat > 0L) {
                System.currentTimeMillis() - heartbeat
            } else null,
            "pendingRebind" to hasPendingRebind(context),
            "lastRecoveryAttemptMs" to preferences.getLong(
                LAST_RECOVERY_ATTEMPT,
                0L
            )
        )
    }
    /**
     * Runs when the service connects; WAS_ENABLED is set here and nothing in this object clears
     * it, and the heartbeat is stamped now so the stale check passes at once.
     */
    fun markServiceEnabled(
        context: Context
    ) {
        serviceConnected = true
        DiagnosticLog.resetAccessibilityRuntimePulses()
        context.getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE
        )
            .edit()
            .putBoolean(
                WAS_ENABLED,
                true
            )
            .putBoolean(
                SERVICE_RUNNING,
                true
            )
            .putLong(
                LAST_HEARTBEAT,
                System.currentTimeMillis()
            )
            .apply()
        DiagnosticLog.recordAccessibility(
            "service_connected"
        )
        // apply() updates the in-memory preferences immediately, so schedule already sees
        // WAS_ENABLED as true.
        schedule(context)
    }
    fun markServiceDestroyed(
        context: Context,
        reason: String = "destroyed"
    ) {
        // Clearing SERVICE_RUNNING makes the heartbeat stale at once and keeps
        // restoreAfterColorOsStop from acting on the next exit.
        serviceConnected = false
        context.getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE
        )
            .edit()
            .putBoolean(
                SERVICE_RUNNING,
                false
            )
            .apply()
        DiagnosticLog.recordAccessibility(
            "service_disconnected",
            mapOf("reason" to reason)
        )
    }
    fun markServiceHeartbeat(
        context: Context
    ) {
        // A heartbeat arriving when the service has not connected in this process writes nothing,
        // so it cannot set SERVICE_RUNNING back to true after a destroy.
        if (!serviceConnected) return
        val preferences = context.getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE
        )
        // For example, with the last stored heartbeat at 100 000 ms, a call at 120 000 ms returns
        // early and a call at 130 000 ms writes.
        val now = System.currentTimeMillis()
        // Heartbeats are persisted at most once per write interval
        if (
            now -
            preferences.getLong(
                LAST_HEARTBEAT,
                0L
            ) < HEARTBEAT_WRITE_INTERVAL_MS
        ) return
        preferences.edit()
            .putBoolean(
                SERVICE_RUNNING,
                true
            )
            .putLong(
                LAST_HEARTBEAT,
                now
            )
            .apply()
        // The diagnostic record is further limited to one per five minutes.
        DiagnosticLog.recordAccessibility(
            "scanner_heartbeat",
            minIntervalMs = 300_000L
        )
    }
    fun wasServiceEnabled(
        context: Context
    ): Boolean =
        context.getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE
        )
            .getBoolean(
                WAS_ENABLED,
                false
            )
    /**
     * When neither the automatic ledger nor ColorOS compatibility needs the service, the recovery
     * alarm is cancelled, but a pending rebind is still completed.
     */
    fun updateSchedule(
        context: Context,
        automaticLedgerEnabled: Boolean
    ) {
        if (
            !automaticLedgerEnabled &&
            !AutomaticLedgerQuickNotification
                .isColorOsCompatibilityEnabled(
                    context
                )
        ) {
            cancel(context)
            if (hasPendingRebind(context)) {
                restoreLegacyPendingAuthorization(
                    context
                )
            }
            return
        }
        // schedule repeats the requirement check and also needs the permission and a past
        // connection.
        schedule(context)
    }
    /**
     * Returns whether the service ends up enabled and responding. onComplete runs on each normal
     * return path, and the broadcast receiver relies on that to finish its async result.
     */
    fun restoreIfNeeded(
        context: Context,
        source: String = "unspecified",
        onComplete: (() -> Unit)? = null
    ): Boolean {
        // The reason is computed only for the diagnostic record; the branches below decide the
        // outcome on their own.
        val blockedReason = when {
            hasPendingRebind(context) -> "legacy_authorization_restore_pending"
            !isServiceRequired(context) -> "feature_disabled"
            !wasServiceEnabled(context) -> "never_connected"
            !isWriteSecureSettingsGranted(context) -> "missing_secure_settings"
            !isServiceEnabled(context) -> "component_disabled"
            !isServiceHeartbeatStale(context) -> "responding"
            else -> "awaiting_system_connection"
        }
        DiagnosticLog.recordAccessibility(
            "recovery_check",
            mapOf(
                "reason" to blockedReason,
                "source" to source
            ),
            60_000L
        )
        // A pending rebind takes priority over every other check, even when the feature is off.
        if (hasPendingRebind(context)) {
            return restoreLegacyPendingAuthorization(
                context
            ).also {
                onComplete?.invoke()
            }
        }
        if (!isServiceRequired(context)) {
            onComplete?.invoke()
            return false
        }
        // Only a disabled component triggers the ColorOS repair; an enabled one just reports its
        // heartbeat state, which is false in a process where the service has not connected.
        val restored = if (!isServiceEnabled(context)) {
            restoreAfterColorOsStop(
                context,
                source
            )
        } else {
            isServiceResponding(context)
        }
        onComplete?.invoke()
        return restored
    }
    /**
     * Writes the stored service entry back into the secure list if the component is missing, then
     * clears the pending markers. Without the permission or a past connection, the markers are
     * cleared and nothing is written. On a failed write the markers are kept, so a later call
     * retries.
     */
    private fun restoreLegacyPendingAuthorization(
        context: Context
    ): Boolean {
        var restored = false
        val pendingService = context
            .getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE
            )
            .getString(
                PENDING_REBIND_SERVICE,
                null
            ) ?: return false
        if (
            !isWriteSecureSettingsGranted(
                context
            ) ||
            !wasServiceEnabled(
                context
            )
        ) {
            clearPendingRebind(
                context
            )
            return false
        }
        val component = ComponentName(
            context,
            PaymentAccessibilityService::class.java
        )
        val enabledServices =
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ).orEmpty()
        // Blank entries are dropped so an empty setting does not leave a leading separator when
        // the list is rejoined.
        val services = enabledServices
            .split(SEPARATOR)
            .map {
                it.trim()
            }
            .filter(String::isNotEmpty)
            .toMutableList()
        try {
            val alreadyEnabled = services.any { enabled ->
                ComponentName
                    .unflattenFromString(
                        enabled
                    ) == component
            }
            // The stored string is appended as it stands, not the component built above.
            if (!alreadyEnabled) {
                services.add(
                    pendingService
                )
                val saved =
                    Settings.Secure.putString(
                        context.contentResolver,
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                        services.joinToString(SEPARATOR.toString())
                    )
                // check throws IllegalStateException on a refused write, and the catch below turns
                // that into a false result.
                check(saved) {
                    "Unable to restore enabled accessibility services"
                }
            }
            clearPendingRebind(
                context
            )
            // A notification refresh failure is only logged and does not mark the restore as
            // failed.
            runCatching {
                AutomaticLedgerQuickNotification.update(
                    context
                )
            }.onFailure {
                Log.w(
                    LOG_TAG,
                    "Unable to refresh automatic ledger notification",
                    it
                )
            }
            schedule(context)
            Log.i(
                LOG_TAG,
                "Restored accessibility service after rebind"
            )
            DiagnosticLog.recordAccessibility("rebind_settings_restored")
            restored = true
        } catch (exception: Throwable) {
            Log.w(
                LOG_TAG,
                "Unable to complete accessibility service rebind",
                exception
            )
            DiagnosticLog.recordAccessibility(
                "rebind_restore_failed",
                mapOf("errorType" to exception.javaClass.simpleName)
            )
        }
        return restored
    }

    // Re-enables the service when the latest process exit was a ColorOS "o-stop" cleanup
    // that happened after the last recorded heartbeat.
    private fun restoreAfterColorOsStop(context: Context, source: String): Boolean {
        // getHistoricalProcessExitReasons needs API 30 (R); the cooldown check makes calls within
        // two minutes of a stored attempt return false.
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
            !PrivacyConsent.isAccepted(context) ||
            !wasServiceEnabled(context) ||
            !isWriteSecureSettingsGranted(context) ||
            isRecoveryThrottled(context)
        ) return false
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // SERVICE_RUNNING still true means the service was never marked destroyed; without a
        // stored heartbeat there is no time to compare an exit against.
        if (!preferences.getBoolean(SERVICE_RUNNING, false)) return false
        val heartbeat = preferences.getLong(LAST_HEARTBEAT, 0L)
        if (heartbeat <= 0L) return false
        return runCatching {
            // Reads up to 16 recent exit records and keeps the newest one for the main process;
            // return false inside this inline lambda leaves the whole function.
            val exitInfo = context
                .getSystemService(ActivityManager::class.java)!!
                .getHistoricalProcessExitReasons(context.packageName, 0, 16)
                .filter { it.processName == context.packageName }
                .maxByOrNull { it.timestamp } ?: return false
            // Example: with a heartbeat at 1 000 000 ms, an o-stop exit at 1 050 000 ms qualifies,
            // while an exit at 900 000 ms predates the heartbeat and is ignored.
            if (
                exitInfo.reason != ApplicationExitInfo.REASON_OTHER ||
                !Regex("""\bo-stop\(40\)""").containsMatchIn(exitInfo.description.orEmpty()) ||
                exitInfo.timestamp < heartbeat
            ) return false
            val component = ComponentName(context, PaymentAccessibilityService::class.java)
            val existing = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ).orEmpty()
            val services = existing
                .split(SEPARATOR)
                .map(String::trim)
                .filter(String::isNotEmpty)
            // If the component is already listed there is nothing to repair, and no attempt time
            // is stored.
            if (services.any { ComponentName.unflattenFromString(it) == component }) return false
            // The attempt time is stored before the write, so the cooldown applies even when the
            // write fails.
            preferences.edit().putLong(LAST_RECOVERY_ATTEMPT, System.currentTimeMillis()).apply()
            val restored = Settings.Secure.putString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                (services + component.flattenToString()).joinToString(SEPARATOR.toString())
            )
            check(restored) { "Unable to restore accessibility authorization after ColorOS cleanup" }
            DiagnosticLog.recordAccessibility(
                "authorization_restored_after_oem_stop",
                mapOf("source" to source, "exitTimestamp" to exitInfo.timestamp)
            )
            true
        }.onFailure {
            Log.w(LOG_TAG, "Unable to restore accessibility after ColorOS cleanup", it)
            DiagnosticLog.recordAccessibility(
                "oem_authorization_restore_failed",
                mapOf("errorType" to it.javaClass.simpleName)
            )
        }.getOrDefault(false)
    }

    /**
     * Only the service key marks a pending rebind; PENDING_REBIND_AT is removed alongside it but
     * never read here.
     */
    private fun hasPendingRebind(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(PENDING_REBIND_SERVICE)
    private fun clearPendingRebind(context: Context) {
        context
            .getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE
            )
            .edit()
            .remove(
                PENDING_REBIND_SERVICE
            )
            .remove(
                PENDING_REBIND_AT
            )
            .apply()
    }
    /**
     * Sets a five-minute inexact repeating alarm on elapsed time, which does not wake the device,
     * with the first run five minutes from now. Each call builds a matching PendingIntent, so
     * calling it again replaces the alarm instead of adding another.
     */
    private fun schedule(
        context: Context
    ) {
        if (
            !isServiceRequired(
                context
            ) ||
            !isWriteSecureSettingsGranted(
                context
            ) ||
            !wasServiceEnabled(context)
        ) return
        val alarmManager = context
            .getSystemService(
                AlarmManager::class.java
            ) ?: return
        runCatching {
            alarmManager
                .setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + RECOVERY_INTERVAL_MS,
                    RECOVERY_INTERVAL_MS,
                    recoveryPendingIntent(
                        context
                    )
                )
        }.onFailure {
            Log.w(
                LOG_TAG,
                "Unable to schedule accessibility recovery",
                it
            )
        }
    }
    /**
     * Cancels the alarm by matching the same PendingIntent; any failure is ignored.
     */
    private fun cancel(
        context: Context
    ) {
        val alarmManager = context
            .getSystemService(
                AlarmManager::class.java
            ) ?: return
        runCatching {
            alarmManager.cancel(
                recoveryPendingIntent(
                    context
                )
            )
        }
    }
    /**
     * The service is needed while either the automatic ledger or ColorOS compatibility is on.
     */
    private fun isServiceRequired(
        context: Context
    ): Boolean =
        PaymentEventQueue.isEnabled(
            context
        ) ||
                AutomaticLedgerQuickNotification.isColorOsCompatibilityEnabled(
                    context
                )
    /**
     * The fixed request code, explicit receiver and action make every call return a matching
     * PendingIntent, which schedule and cancel both depend on.
     */
    private fun recoveryPendingIntent(
        context: Context
    ): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            310_041,
            Intent(
                context,
                AccessibilityRecoveryReceiver::class.java
            ).setAction(
                ACTION_RECOVERY_ALARM
            ),
            PendingIntent.FLAG_IMMUTABLE or
                    PendingIntent.FLAG_UPDATE_CURRENT
        )
    /**
     * Stale when not connected in this process, when SERVICE_RUNNING is false, or when the stored
     * heartbeat is at least 90 s old; for example, a heartbeat at 0 ms with the clock at 90 000 ms
     * counts as stale.
     */
    private fun isServiceHeartbeatStale(context: Context): Boolean {
        if (!serviceConnected) return true
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!preferences.getBoolean(SERVICE_RUNNING, false)) return true
        return System.currentTimeMillis() - preferences.getLong(LAST_HEARTBEAT, 0L) >= SERVICE_HEARTBEAT_TIMEOUT_MS
    }

    /**
     * Example: an attempt stored at 500 000 ms throttles calls until 620 000 ms; with no stored
     * attempt the difference is the full current time, so nothing is throttled.
     */
    private fun isRecoveryThrottled(context: Context): Boolean =
        System.currentTimeMillis() -
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(LAST_RECOVERY_ATTEMPT, 0L) < RECOVERY_COOLDOWN_MS
}
