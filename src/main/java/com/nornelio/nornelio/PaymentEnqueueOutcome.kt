/*
 * Pairs an enqueue result with an optional event. The outcome counts as handled for every result
 * except ignored.
 */
package com.nornelio.nornelio

import org.json.JSONObject

data class PaymentEnqueueOutcome(
    val result: PaymentEnqueueResult,
    val event: JSONObject? = null,
) {
    val handled: Boolean get() = result != PaymentEnqueueResult.ignored
}
