/*
 * Tracks how long one package's trimmed accessibility text has stayed the same, and uses that time
 * to gate screenshot checks. observe stores the latest package and text and restarts the clock on
 * any change. Both decision methods compare the elapsed time with screenshotVerificationDelayMs
 * and also need PaymentRecognitionScenes to recognise a scene.
 */
package com.nornelio.nornelio

class PaymentAccessibilityTextTracker(
    private val screenshotVerificationDelayMs: Long = 800L
) {
    data class Observation(
        val changed: Boolean,
        val unchangedForMs: Long
    )

    private var packageName: String? = null
    private var text: String? = null
    private var firstSeenAt: Long = 0L

    @Synchronized
    fun observe(packageName: String, text: String, now: Long): Observation {
        // Trimming makes "  Paid " at 1000 and "Paid" at 1900 count as unchanged, giving
        // unchangedForMs 900, which meets the default 800.
        val normalized = text.trim()
        val changed = this.packageName != packageName ||
            this.text != normalized
        if (changed) {
            this.packageName = packageName
            this.text = normalized
            firstSeenAt = now
        }
        return Observation(
            changed = changed,
            unchangedForMs = (now - firstSeenAt).coerceAtLeast(0L)
        )
    }

    fun shouldVerifyVisualScene(
        observation: Observation,
        text: String
    ): Boolean =
        observation.unchangedForMs >= screenshotVerificationDelayMs &&
            PaymentRecognitionScenes.observedScene(text) != null

    fun canTrustScreenshotScene(
        packageName: String,
        accessibilityText: String,
        screenshotText: String,
        now: Long
    ): Boolean {
        val observation = observe(packageName, accessibilityText, now)
        val accessibilityScene = PaymentRecognitionScenes.observedScene(accessibilityText)
        val screenshotScene = PaymentRecognitionScenes.observedScene(screenshotText)
        // Calls observe first, so this also updates the stored state, and it is true only when
        // both texts yield a scene and the two scenes differ.
        return observation.unchangedForMs >= screenshotVerificationDelayMs &&
            accessibilityScene != null &&
            screenshotScene != null &&
            accessibilityScene != screenshotScene
    }
}
