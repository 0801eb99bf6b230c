/*
 * Checks three helpers: how a repeated payment capture is resolved against queued events, how an
 * OCR result reports merchant confidence and keeps its line order, and how a weekly calendar
 * schedule matches dates. event builds a queued JSON capture with a fixed provider, flow, amount
 * and time. resolve sends a new capture of the same amount, taken later, through
 * PaymentPendingCapture.resolve, using signatures from PaymentDuplicateDetector. A null result
 * means no queued event matched, so the capture counts as a separate payment.
 */
package com.nornelio.nornelio

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Duplicate captures against the queue, OCR results and the calendar schedules. */
class PaymentCaptureMatchingTest {
    /**
     * Base time for every queued event. Captures built by resolve fall 90_000 after it, and the
     * reference-less case relies on that landing in a later minute.
     */
    private val at = 1_797_000_000_000L

    private fun event(text: String, awaiting: Boolean) = JSONObject()
        .put("provider", "微信支付").put("flow", "expense").put("amount", "25")
        .put("rawText", text).put("capturedAt", at).put("awaitingAnnotation", awaiting)

    /**
     * The matching signatures are always taken at the capture time. The recorded signatures use
     * decisionAt when it is given, so decisionAt = at dates the new capture at the queued event's
     * own time.
     */
    private fun resolve(queue: JSONArray, text: String, newVisit: Boolean = false, decisionAt: Long? = null): PaymentEnqueueOutcome? {
        val capturedAt = at + 90_000L
        return PaymentPendingCapture.resolve(
            queue,
            PaymentDuplicateDetector.matchingSignatures("微信支付", "expense", "25.00", text, capturedAt),
            true, newVisit, false,
            PaymentDuplicateDetector.signatures("微信支付", "expense", "25.00", text, decisionAt ?: capturedAt),
            text, decisionAt,
        )
    }

    @Test
    fun duplicatesAreToldApartByTheirReference() {
        val first = "付款成功\n¥25.00\n交易单号 4200001234567890"
        val pending = event(first, awaiting = true)
        val queue = JSONArray().put(pending)
        // Identical text with the same reference resolves to the queued object itself, not a copy,
        // which assertSame checks, and it is still awaiting annotation.
        val outcome = resolve(queue, first)!!
        assertEquals(PaymentEnqueueResult.pendingAnnotation, outcome.result)
        assertSame(pending, outcome.event)
        // Same amount, another reference: a second payment.
        assertNull(resolve(queue, "付款成功\n¥25.00\n交易单号 4200009999999999"))
        // Already annotated: recorded on a new visit, ignored while the page stays.
        val annotated = JSONArray().put(event(first, awaiting = false))
        // For an event that is already annotated, newVisit alone decides between recordedDuplicate
        // and ignored.
        assertEquals(PaymentEnqueueResult.recordedDuplicate, resolve(annotated, first, newVisit = true)!!.result)
        assertEquals(PaymentEnqueueResult.ignored, resolve(annotated, first)!!.result)
        // Without a reference a later minute is another payment, unless a foreground claim dates
        // the capture at the queued one.
        val live = JSONArray().put(event("支付成功\n¥25.00", awaiting = true))
        assertNull(resolve(live, "支付成功\n¥25.00"))
        assertTrue(resolve(live, "支付成功\n¥25.00\n交易单号 4200001234567890", decisionAt = at)!!.handled)
    }

    @Test
    fun ocrResultKeepsEngineOrderAfterAnAmountReread() {
        val observations = listOf(
            PaymentOcrObservation("瑞幸", 0, 0, 40, 20, 0.9f),
            PaymentOcrObservation("咖啡", 40, 0, 80, 20, 0.7f),
            PaymentOcrObservation("¥18.50", 0, 40, 80, 60, 0.99f),
        )
        // merchantConfidence averages the confidences of the observations that spell the merchant:
        // (0.9 + 0.7) / 2 = 0.8. A merchant absent from the text gives null.
        val result = PaymentOcrResult("瑞幸 咖啡\n¥18.50", observations, listOf("瑞幸 咖啡", "¥18.50"), "test")
        assertEquals(0.8, result.merchantConfidence("瑞幸咖啡")!!, 1e-6)
        assertNull(result.merchantConfidence("肯德基"))
        // After a reread reorders the lines, paymentLines must return them exactly as stored
        // rather than re-sorting them by box position.
        val reread = result.copy(lines = listOf("¥18.50", "瑞幸 咖啡"), status = "recovered")
        assertEquals(reread.lines, PaymentOcrReadingOrder.paymentLines("com.eg.android.AlipayGphone", reread))
    }

    @Test
    fun calendarSchedulesWalkTheirRepeats() {
        // A weekly series that starts on the fifth with interval 1 has the thirteenth as an
        // occurrence. The tenth, a different weekday, is not one.
        val weekly = CalendarTodoSchedule.read(
            """{"dueDate":"2026-01-07","anchorDate":"2026-01-05","startDate":"2026-01-05","repeat":"weekly",
               "occurrence":1,"interval":1,"unit":"week","excludedDates":[],"weekdays":[]}""",
        )!!
        assertTrue(weekly.contains(java.time.LocalDate.parse("2026-01-13")))
        assertTrue(!weekly.contains(java.time.LocalDate.parse("2026-01-10")))
    }
}
