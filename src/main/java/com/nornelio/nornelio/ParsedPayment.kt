/*
 * Immutable record of one parsed payment's fields; discountAmount defaults to null.
 */
package com.nornelio.nornelio

data class ParsedPayment(
    val provider: String,
    val amount: String,
    val kind: String,
    val flow: String,
    val merchant: String?,
    val discountAmount: String? = null
)
