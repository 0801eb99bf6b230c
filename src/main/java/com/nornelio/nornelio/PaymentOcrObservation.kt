package com.nornelio.nornelio

data class PaymentOcrObservation(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val confidence: Float? = null
) {
    /**
     * Text is capped at 256 chars to keep diagnostics bounded; confidence may be null.
     */
    fun diagnostic(): Map<String, Any?> = mapOf(
        "text" to text.take(256),
        "left" to left,
        "top" to top,
        "right" to right,
        "bottom" to bottom,
        "confidence" to confidence
    )
}
