/*
 * Holds a raw charge text, its decimal value, and its line index.
 */
package com.nornelio.nornelio

import java.math.BigDecimal

private data class StorefrontChargeToken(
    val raw: String,
    val value: BigDecimal,
    val lineIndex: Int,
)
