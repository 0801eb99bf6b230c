/*
 * Holds a raw amount text and whether a currency mark was present.
 */
package com.nornelio.nornelio

private data class StorefrontAmountToken(
    val raw: String,
    val hasCurrency: Boolean,
)
