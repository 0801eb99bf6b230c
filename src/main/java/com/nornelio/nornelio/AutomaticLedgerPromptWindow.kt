/*
 * Shows at most one automatic ledger prompt overlay through the accessibility service's window
 * manager, coordinating with the request gate. show reserves a token on the calling thread. On the
 * main thread it then checks that token and the current payment window, removes any older view,
 * builds and attaches the new one, and only then marks it active. Dismissal paths invalidate the
 * gate before removing the view, so queued attachments are dropped.
 */
package com.nornelio.nornelio

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.WindowManager

internal object AutomaticLedgerPromptWindow {
    private val handler = Handler(Looper.getMainLooper())
    private val gate = AutomaticLedgerPromptRequestGate()
    /**
     * Touched only on the main thread, through posted runnables or main-looper checks.
     */
    private var activeView: View? = null
    private var activeManager: WindowManager? = null

    fun hasPrompt(): Boolean = gate.hasPrompt()

    /**
     * Builds and attaches one prompt on the main thread. The request token lets a
     * later request or dismissal cancel a prompt that has not been attached yet.
     */
    fun show(
        service: PaymentAccessibilityService,
        kind: AutomaticLedgerPromptKind,
        onFailure: (Throwable) -> Unit,
        isCurrent: () -> Boolean = { true },
        build: () -> AutomaticLedgerPromptContent
    ) {
        val started = SystemClock.elapsedRealtime()
        // A refused request returns without calling onFailure.
        val token = gate.request(kind) ?: return
        Log.i("NornelioAutoLedger", "Prompt requested: kind=$kind")
        handler.post {
            // A later request or dismissal since posting changed the generation, so this
            // attachment is dropped.
            if (!gate.claim(token, kind)) return@post
            if (!isCurrent()) {
                gate.invalidate()
                Log.i("NornelioAutoLedger", "Discarded prompt after payment window changed")
                return@post
            }
            // Keep the pending reservation while removing an older view.
            dismissActiveNow(invalidatePending = false, preserveReservation = true)
            runCatching {
                val content = build()
                val manager = service.getSystemService(WindowManager::class.java)
                manager.addView(content.view, content.params)
                activeView = content.view
                activeManager = manager
                // Marked active only after addView succeeds; a failed build or attach invalidates
                // the gate instead.
                gate.activate(kind)
                val elapsed = SystemClock.elapsedRealtime() - started
                Log.i("NornelioAutoLedger", "Prompt visible: kind=$kind delayMs=$elapsed")
            }.onFailure { error ->
                gate.invalidate()
                onFailure(error)
            }
        }
    }

    fun dismiss(view: View) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The identity check ignores dismissal of a view that was already replaced or removed.
            if (activeView === view) dismissActiveNow(invalidatePending = true)
        } else {
            handler.post { if (activeView === view) dismissActiveNow(invalidatePending = true) }
        }
    }

    fun dismissDuplicate() {
        if (gate.hasDuplicate()) {
            dismissAll()
        }
    }

    fun dismissAll() {
        // Invalidating before removal makes any already-posted show runnable fail its claim.
        gate.invalidate()
        if (Looper.myLooper() == Looper.getMainLooper()) dismissActiveNow(invalidatePending = false)
        else handler.post { dismissActiveNow(invalidatePending = false) }
    }

    private fun dismissActiveNow(
        invalidatePending: Boolean,
        preserveReservation: Boolean = false
    ) {
        // invalidatePending clears everything and bumps the generation, the default clears only
        // the active kind, and preserveReservation leaves the gate untouched.
        if (invalidatePending) gate.invalidate() else if (!preserveReservation) gate.clearActive()
        val view = activeView
        val manager = activeManager
        activeView = null
        activeManager = null
        if (view == null || manager == null) return
        runCatching { manager.removeViewImmediate(view) }
            .onFailure { Log.w("NornelioAutoLedger", "Unable to remove automatic ledger prompt", it) }
    }
}
