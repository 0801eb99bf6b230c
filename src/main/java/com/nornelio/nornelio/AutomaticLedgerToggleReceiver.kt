/*
 * Flips the automatic-ledger flag on each broadcast, updates the quick notification, then
 * broadcasts the new state within this package.
 */
package com.nornelio.nornelio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AutomaticLedgerToggleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // The incoming intent's contents are ignored, so two deliveries bring back the original
        // state.
        val newState = !PaymentEventQueue.isEnabled(context)
        PaymentEventQueue.setEnabled(context, newState)
        AutomaticLedgerQuickNotification.update(context)
        context.sendBroadcast(
            Intent(ACTION_STATE_CHANGED)
                .setPackage(context.packageName)
                .putExtra(EXTRA_ENABLED, newState),
        )
    }

    companion object {
        const val ACTION_STATE_CHANGED = "com.nornelio.nornelio.AUTOMATIC_LEDGER_STATE_CHANGED"
        const val EXTRA_ENABLED = "enabled"
    }
}
