/*
 * Holds one category entry: an id, label, icon string and optional iconPngBase64 value.
 */
package com.nornelio.nornelio

internal data class AutomaticLedgerPromptCategory(
    val id: String,
    val label: String,
    val icon: String,
    val iconPngBase64: String? = null
)
