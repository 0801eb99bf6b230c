/*
 * Reports soft-keyboard (IME) visibility changes and IME inset animations on one view, passing
 * each event as a map to `record` with this instance's `observerId` added. Constructing the object
 * registers a `WindowInsetsAnimation` callback and a global layout listener, then emits an
 * "attached" snapshot. Each IME animation gets a `Motion` entry from `onPrepare` until `onEnd` or
 * `dispose`, and that entry collects timing, progress-frame gaps and the latest bottom inset.
 * `dispose` unregisters both listeners, reports every unfinished motion with `endCallback` false
 * and emits a "detached" snapshot.
 */
package com.nornelio.nornelio

import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowInsetsAnimation

class KeyboardMotionDiagnostics(
    private val content: View,
    private val now: () -> Long = SystemClock::uptimeMillis,
    private val record: (Map<String, Any?>) -> Unit,
) {
    /**
     * Construction time plus identity hash tells apart the events of separate instances that feed
     * the same record function.
     */
    private val observerId = "${now()}-${System.identityHashCode(this)}"
    /**
     * Only animations accepted in onPrepare are added, so the other callbacks skip foreign
     * animations, and the linked map keeps preparation order for dispose.
     */
    private val motions = linkedMapOf<WindowInsetsAnimation, Motion>()
    private var preparedCount = 0
    private var completedCount = 0
    private var progressCount = 0
    /**
     * Starts as null, so the first layout pass that has root insets always emits an event.
     */
    private var lastVisible: Boolean? = null
    private var disposed = false

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val insets = content.rootWindowInsets ?: return@OnGlobalLayoutListener
        val visible = insets.isVisible(WindowInsets.Type.ime())
        // Layout passes happen often, so an event is emitted only on a change, such as false to
        // true.
        if (visible == lastVisible) return@OnGlobalLayoutListener
        lastVisible = visible
        emit(
            mapOf(
                "event" to "ime_visibility",
                "visible" to visible,
                "bottomPx" to insets.getInsets(WindowInsets.Type.ime()).bottom,
                "preparedCount" to preparedCount,
                "completedCount" to completedCount,
            ),
        )
    }

    internal val callback = object : WindowInsetsAnimation.Callback(
        WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE,
    ) {
        override fun onPrepare(animation: WindowInsetsAnimation) {
            // Animations without the IME type bit, such as a status-bar-only animation, are
            // ignored.
            if ((animation.typeMask and WindowInsets.Type.ime()) == 0) return
            // The pre-increment numbers the first motion 1, and a missing root inset set records 0
            // as the start bottom.
            val motion = Motion(
                id = ++preparedCount,
                preparedMs = now(),
                startBottomPx = content.rootWindowInsets
                    ?.getInsets(WindowInsets.Type.ime())
                    ?.bottom ?: 0,
            )
            motions[animation] = motion
            emit(
                mapOf(
                    "event" to "ime_animation_start",
                    "motionId" to motion.id,
                    "durationMs" to animation.durationMillis,
                    "startBottomPx" to motion.startBottomPx,
                ),
            )
        }

        override fun onStart(
            animation: WindowInsetsAnimation,
            bounds: WindowInsetsAnimation.Bounds,
        ): WindowInsetsAnimation.Bounds {
            // Does nothing for animations that were not prepared here.
            motions[animation]?.startedMs = now()
            return bounds
        }

        override fun onProgress(
            insets: WindowInsets,
            runningAnimations: MutableList<WindowInsetsAnimation>,
        ): WindowInsets {
            // One timestamp is shared by every animation running in this frame.
            val at = now()
            runningAnimations.forEach { animation ->
                val motion = motions[animation] ?: return@forEach
                // The first gap is measured from preparation: prepared at 100, frames at 116 and
                // 180 give gaps 16 and 64, so the max is 64.
                motion.maxProgressGapMs = maxOf(
                    motion.maxProgressGapMs,
                    at - motion.lastProgressMs,
                )
                motion.lastProgressMs = at
                motion.progressCount += 1
                progressCount += 1
                motion.endBottomPx =
                    insets.getInsets(WindowInsets.Type.ime()).bottom
            }
            // The insets pass through unchanged, so this callback only observes them.
            return insets
        }

        override fun onEnd(animation: WindowInsetsAnimation) {
            finish(animation, endCallback = true)
        }
    }

    init {
        content.setWindowInsetsAnimationCallback(callback)
        content.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        recordSnapshot("attached")
    }

    /**
     * Public, so callers can add snapshots with their own reason between attach and detach.
     */
    fun recordSnapshot(reason: String) {
        emit(
            mapOf(
                "event" to "ime_observer",
                "reason" to reason,
                "preparedCount" to preparedCount,
                "completedCount" to completedCount,
                "progressCount" to progressCount,
                "activeCount" to motions.size,
                "viewAttached" to content.isAttachedToWindow,
            ),
        )
    }

    private fun finish(
        animation: WindowInsetsAnimation,
        endCallback: Boolean,
    ) {
        // Unknown or already finished animations return here, so an onEnd arriving after dispose
        // is not counted twice.
        val motion = motions.remove(animation) ?: return
        val at = now()
        completedCount += 1
        emit(
            mapOf(
                "event" to "ime_animation",
                "motionId" to motion.id,
                "durationMs" to animation.durationMillis,
                "elapsedMs" to at - motion.preparedMs,
                "startDelayMs" to motion.startedMs?.let { it - motion.preparedMs },
                "animationElapsedMs" to motion.startedMs?.let { at - it },
                "progressCount" to motion.progressCount,
                "maxProgressGapMs" to maxOf(
                    motion.maxProgressGapMs,
                    at - motion.lastProgressMs,
                ),
                "startBottomPx" to motion.startBottomPx,
                "lastBottomPx" to motion.endBottomPx,
                "endCallback" to endCallback,
            ),
        )
    }

    fun dispose() {
        // Repeated calls do nothing after the first.
        if (disposed) return
        disposed = true
        content.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        content.setWindowInsetsAnimationCallback(null)
        // The keys are copied first because finish removes entries from the map.
        motions.keys.toList().forEach { finish(it, endCallback = false) }
        recordSnapshot("detached")
    }

    private fun emit(details: Map<String, Any?>) {
        // observerId is added last, so it replaces any same-named key in details.
        record(details + ("observerId" to observerId))
    }

    private class Motion(
        val id: Int,
        val preparedMs: Long,
        val startBottomPx: Int,
    ) {
        var startedMs: Long? = null
        /**
         * Starting at preparedMs makes the first progress gap cover preparation to first frame.
         */
        var lastProgressMs = preparedMs
        var maxProgressGapMs = 0L
        var progressCount = 0
        /**
         * Equals the start value until a progress frame updates it, so lastBottomPx matches
         * startBottomPx when no frame arrived.
         */
        var endBottomPx = startBottomPx
    }
}
