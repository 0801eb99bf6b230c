package com.nornelio.nornelio

/**
 * Only the left edge and vertical extent are kept for grouping rows.
 */
data class PaymentOcrLine(
    val text: String,
    val left: Int,
    val top: Int,
    val bottom: Int
)
