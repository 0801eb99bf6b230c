/*
 * Holds one stored payment candidate, as PaymentCaptureStore.recentCandidate reads it back.
 */
package com.nornelio.nornelio

internal data class PaymentCandidate(
    val kind: PaymentKind,
    val amount: String?,
    val merchant: String?,
    val capturedAt: Long
)
