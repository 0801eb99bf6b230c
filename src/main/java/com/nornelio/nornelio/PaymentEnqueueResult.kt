/*
 * Lists the possible results of enqueuing a payment. PaymentEnqueueOutcome treats every value
 * except ignored as handled.
 */
package com.nornelio.nornelio

enum class PaymentEnqueueResult {
    enqueued,
    pendingAnnotation,
    recordedDuplicate,
    ignored,
}
