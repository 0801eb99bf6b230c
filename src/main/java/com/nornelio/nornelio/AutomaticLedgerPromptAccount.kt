package com.nornelio.nornelio

/** An account the annotation prompt offers, with its icon as base64 PNG when Dart sent one. */
data class AutomaticLedgerPromptAccount(
    val id: String,
    val name: String,
    val iconPngBase64: String? = null,
)
