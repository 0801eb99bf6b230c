/*
 * Identifies a foreground app by its package and optional class name. resumedAt defaults to zero.
 */
package com.nornelio.nornelio

data class PaymentForegroundApp(
    val packageName: String,
    val className: String?,
    val resumedAt: Long = 0L,
)
