/*
 * Pairs a ledger event with its recorded flag; unrecorded items start selected.
 */
package com.nornelio.nornelio

import org.json.JSONObject

data class AutomaticLedgerReviewItem(
    var event: JSONObject,
    val recorded: Boolean = false,
    var selected: Boolean = !recorded
)
