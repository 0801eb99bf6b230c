package com.nornelio.nornelio

/**
 * The amount a payment page settled on. needsVisualDiscountConfirmation is set while a discount
 * may still change the shown amount, so the screen must be read again before it is recorded.
 */
data class ResolvedPaymentAmount(
    val amount: String,
    val needsVisualDiscountConfirmation: Boolean = false,
)
