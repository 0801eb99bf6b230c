package com.nornelio.nornelio

import org.json.JSONArray
import org.json.JSONObject

/**
 * Finds the queued event that a new capture repeats, before the capture is queued again.
 */
object PaymentPendingCapture {
    /**
     * A queued event is the same payment when its signatures, with any merged duplicateKeys,
     * share one with the capture's candidate signatures. When a foreground claim dates the capture
     * at the event's own capture time, its live signatures may match the event's too. An event
     * still awaiting annotation gives pendingAnnotation; one already annotated counts as recorded,
     * reported only on a new screen visit or a manual capture and ignored otherwise. The outcome
     * carries the event object held inside queue.
     */
    fun resolve(
        queue: JSONArray,
        candidateSigs: Set<String>,
        isScreen: Boolean,
        isNewVisit: Boolean,
        manual: Boolean,
        liveSigs: Set<String>,
        rawText: String,
        foregroundDecisionAt: Long?,
    ): PaymentEnqueueOutcome? {
        val event = (0 until queue.length()).asSequence()
            .mapNotNull(queue::optJSONObject)
            .firstOrNull { matches(it, candidateSigs, liveSigs, rawText, foregroundDecisionAt) }
            ?: return null
        val result = when {
            event.optBoolean("awaitingAnnotation") -> PaymentEnqueueResult.pendingAnnotation
            isScreen && (isNewVisit || manual) -> PaymentEnqueueResult.recordedDuplicate
            else -> PaymentEnqueueResult.ignored
        }
        return PaymentEnqueueOutcome(result, event)
    }

    private fun matches(
        event: JSONObject,
        candidateSigs: Set<String>,
        liveSigs: Set<String>,
        rawText: String,
        foregroundDecisionAt: Long?,
    ): Boolean {
        val provider = event.optString("provider")
        val flow = event.optString("flow", "expense")
        val amount = event.optString("amount")
        val eventText = event.optString("rawText")
        val capturedAt = event.optLong("capturedAt")
        val keys = PaymentDuplicateDetector.matchingSignatures(provider, flow, amount, eventText, capturedAt)
            .toMutableSet()
        event.optJSONArray("duplicateKeys")?.let { merged ->
            for (index in 0 until merged.length()) keys.add(merged.getString(index))
        }
        if (candidateSigs.any(keys::contains)) return true
        return foregroundDecisionAt != null &&
            foregroundDecisionAt == capturedAt &&
            !PaymentDuplicateDetector.hasOrderIdentity(rawText) &&
            PaymentDuplicateDetector.signatures(provider, flow, amount, eventText, capturedAt)
                .any(liveSigs::contains)
    }
}
