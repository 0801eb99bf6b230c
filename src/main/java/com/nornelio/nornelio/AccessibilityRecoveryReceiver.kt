/*
 * Handles the recovery alarm broadcast by refreshing the alarm schedule and then running the
 * accessibility restore. goAsync keeps the broadcast alive until restoreIfNeeded invokes its
 * completion callback. If an exception is thrown on the way, the catch finishes the result
 * instead.
 */
package com.nornelio.nornelio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class AccessibilityRecoveryReceiver :
    BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent?
    ) {
        val pendingResult = goAsync()
        try {
            AccessibilityRecovery
                .updateSchedule(
                    context,
                    PaymentEventQueue.isEnabled(
                        context
                    )
                )
            AccessibilityRecovery.restoreIfNeeded(
                context,
                "alarm_or_boot"
            ) {
                pendingResult.finish()
            }
        } catch (
            exception: Throwable
        ) {
            Log.w(
                "NornelioAutoLedger",
                "Accessibility recovery receiver failed",
                exception
            )
            // Without this call, the broadcast would stay pending after a failure.
            pendingResult.finish()
        }
    }
}
