/*
 * Keeps captured payment events in a JSON queue inside one SharedPreferences file and decides, for
 * each new capture, whether to enqueue it, ignore it, or report it as already recorded. enqueue
 * applies its checks in order: enabled flag, scene filter, amount validity, pending-capture
 * matching, recorded signatures, then recent-capture and completed-page suppression. Only after
 * those does it write the event and the last-capture fields. Queued events awaiting annotation are
 * then annotated, deferred to the app, discarded, or grouped into an order review batch. pending
 * exposes the visible events to the app, and acknowledge removes an imported event while
 * remembering its signatures so later captures of the same bill are recognised.
 */
package com.nornelio.nornelio

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import java.security.MessageDigest
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object PaymentEventQueue {
    private const val PREFS = "automatic_ledger"
    private const val ENABLED = "enabled"
    private const val ANNOTATION_PROMPT_ENABLED = "annotation_prompt_enabled"
    private const val ANNOTATION_PROMPT_CATEGORY_DISPLAY_MODE = "annotation_prompt_category_display_mode"
    /**
     * Holds one JSON array string of event objects. Every mutator parses the whole array, edits
     * it, and writes the whole string back.
     */
    private const val EVENTS = "pending_events"
    /**
     * The LAST_* keys describe the most recently enqueued capture. enqueue writes them all in the
     * same edit, and its duplicate checks read them.
     */
    private const val LAST_FINGERPRINT = "last_fingerprint"
    private const val LAST_CAPTURED_AT = "last_captured_at"
    private const val LAST_PROVIDER = "last_provider"
    private const val LAST_FLOW = "last_flow"
    private const val LAST_AMOUNT = "last_amount"
    private const val LAST_SOURCE = "last_source"
    private const val LAST_KIND = "last_kind"
    /**
     * Signature records of acknowledged events. They are pruned by age in recentRecordedPayments
     * and capped at MAX_RECORDED_PAYMENTS in rememberRecordedPayment.
     */
    private const val RECORDED_PAYMENTS = "recorded_payment_signatures"
    /**
     * Replaced wholesale by replaceSyncedRecordedPayments and only ever read for plain signature
     * matches.
     */
    private const val SYNCED_RECORDED_PAYMENTS = "synced_recorded_payment_signatures"
    /**
     * Same-fingerprint window. A gap of exactly 15 000 ms no longer counts because the comparison
     * is strict.
     */
    private const val DUPLICATE_WINDOW_MS = 15_000L
    /**
     * Window for the same payment arriving through a different source, such as notification then
     * screen.
     */
    private const val CROSS_CHANNEL_DUPLICATE_WINDOW_MS = 20_000L
    private const val MAX_RECORDED_PAYMENTS = 500
    /**
     * 400 days in milliseconds: 400 × 86 400 000 = 34 560 000 000. This exceeds Int, so every
     * factor is a Long.
     */
    private const val RECORDED_PAYMENT_RETENTION_MS = 400L * 24L * 60L * 60L * 1000L
    /**
     * These caps are applied with take() when an event is written or annotated, so longer text is
     * cut, not rejected.
     */
    private const val MAX_RAW_TEXT_LENGTH = 12_000
    private const val MAX_MERCHANT_LENGTH = 80
    private const val MAX_NOTE_LENGTH = 60
    const val ACTION_PAYMENT_CAPTURED = "com.nornelio.nornelio.PAYMENT_CAPTURED"
    const val ACTION_ANNOTATION_REQUIRED = "com.nornelio.nornelio.ANNOTATION_REQUIRED"

    /**
     * Writes the flag, then updates the recovery schedule and the keep-alive service. apply
     * updates the in-memory preferences at once, so a following isEnabled already sees the new
     * value.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(ENABLED, enabled)
            .apply()
        AccessibilityRecovery.updateSchedule(context, enabled)
        BackgroundKeepAliveService.restore(context)
    }

    /**
     * Defaults to true, so capture is on until it is explicitly turned off.
     */
    fun isEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(ENABLED, true)
    }

    fun setRecognitionScenes(context: Context, scenes: Set<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet("recognition_scenes", scenes)
            .apply()
    }

    fun allowsScene(context: Context, text: String, manualCapture: Boolean): Boolean {
        // The default set is returned when nothing is stored. The elvis operator also covers a
        // null return.
        val scenes = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(
                "recognition_scenes",
                PaymentRecognitionScenes.defaults,
            ) ?: PaymentRecognitionScenes.defaults
        return PaymentRecognitionScenes.allows(scenes, text, manualCapture)
    }

    /**
     * Asks PaymentRecognitionPolicy whether this capture begins a new transaction on the package's
     * page. If it does, it clears the package's stored candidate and records the start time, then
     * returns true. In enqueue, a start time later than the last capture exempts a screen capture
     * from the same-fingerprint check.
     */
    fun beginScreenTransaction(
        context: Context,
        packageName: String,
        capturedAt: Long,
    ): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val startedAt = preferences.getLong(
            "transaction_started_at_$packageName",
            0L,
        )
        val completedAt = preferences.getLong(
            "completed_page_at_$packageName",
            0L,
        )
        if (!PaymentRecognitionPolicy.shouldStartNewTransaction(
                startedAt,
                completedAt,
                capturedAt,
            )
        ) return false

        PaymentCaptureStore.clearCandidate(context, packageName)
        preferences.edit()
            .putLong(
                "transaction_started_at_$packageName",
                capturedAt,
            )
            .apply()
        return true
    }

    /**
     * Resetting the start to 0 makes it no later than any capture time. enqueue then treats the
     * page as still belonging to the earlier capture for samePageSession and completed-page
     * suppression.
     */
    fun cancelScreenTransaction(context: Context, packageName: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(
                "transaction_started_at_$packageName",
                0L,
            )
            .apply()
    }

    /**
     * Returns the outcome of one capture. Every path except the final write leaves the queue
     * unchanged, apart from the duplicate-key merge on a matched pending event.
     */
    @Synchronized
    fun enqueue(
        context: Context,
        provider: String,
        amount: String,
        merchant: String?,
        kind: String,
        flow: String = "expense",
        source: String = "screen",
        recognitionMethod: String = "支付通知",
        amountSource: String = "通知文字金额",
        confirmation: String = "支付通知完成状态",
        rawText: String = "",
        pageSession: String? = null,
        isNewScreenVisit: Boolean = false,
        manualCapture: Boolean = false,
        capturedAt: Long,
        force: Boolean = false,
        discountAmount: String? = null,
        reviewBatchId: String? = null,
        merchantConfidence: Double? = null,
        note: String = if (provider == "闲鱼") "闲鱼" else "",
    ): PaymentEnqueueOutcome {
        // Joins capture time, source and the provider's hash so every trace stage of this call
        // shares one id.
        val traceId = "queue-$capturedAt-$source-${provider.hashCode()}"
        DiagnosticLog.recordLedger(
            traceId, "automatic_queue", "queue_input", rawText,
            mapOf(
                "provider" to provider,
                "amount" to amount,
                "flow" to flow,
                "kind" to kind,
                "captureSource" to source,
                "method" to recognitionMethod,
                "amountSource" to amountSource,
                "confirmation" to confirmation,
                "manualCapture" to manualCapture,
                "force" to force,
            ),
        )

        fun trace(stage: String, details: Map<String, Any?> = emptyMap()) {
            DiagnosticLog.recordLedger(traceId, "automatic_queue", stage, details = details)
        }

        // Logs the reason, traces it and returns an ignored outcome. Nothing is stored.
        fun ignored(reason: String): PaymentEnqueueOutcome {
            Log.i("NornelioAutoLedger", "Ignored capture: $reason ($provider)")
            trace("ignored", mapOf("reason" to reason))
            return PaymentEnqueueOutcome(PaymentEnqueueResult.ignored)
        }

        if (!isEnabled(context)) return ignored("disabled")
        // The scene filter applies only to screen captures. Notifications and a forced capture
        // (the user's 仍要记) bypass it.
        if (source == "screen" && !force && !allowsScene(context, rawText, manualCapture)) {
            return ignored("recognition scene disabled")
        }
        // A non-numeric amount is ignored. An unparseable discount silently becomes null instead
        // of failing.
        val amountValue = amount.toBigDecimalOrNull() ?: return ignored("invalid amount")
        val discountValue = discountAmount?.toBigDecimalOrNull()
        if (amountValue.signum() < 0) return ignored("invalid amount")
        // A zero amount passes only for an expense of kind 消费 with a positive discount. For
        // example, amount "0" with discount "5" is kept, while amount "0" with no discount is
        // ignored.
        if (amountValue.signum() == 0 && !(
                flow == "expense" &&
                    kind == "消费" &&
                    discountValue != null &&
                    discountValue.signum() > 0
                )
        ) {
            return ignored("invalid amount")
        }

        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Parsed once here. PaymentPendingCapture.resolve may return an event from this array,
        // which is saved at the merge below or at the final write.
        val queue = JSONArray(preferences.getString(EVENTS, "[]"))
        val candidateSignatures = PaymentDuplicateDetector.matchingSignatures(
            provider, flow, amount, rawText, capturedAt,
        )
        val lastCapturedAt = preferences.getLong(LAST_CAPTURED_AT, 0L)
        val lastSource = preferences.getString(LAST_SOURCE, null)
        // True only for an automatic Alipay expense 消费 on a payment_success scene. It must arrive
        // 0 to 20 000 ms after the last capture (for example, last at 1 000 and now at 15 000
        // gives 14 000), and no Alipay screen transaction may have started after that last
        // capture. A negative gap never qualifies.
        val onlyAfterForegroundClaim = provider == "支付宝" &&
            flow == "expense" &&
            kind == "消费" &&
            !manualCapture &&
            PaymentRecognitionScenes.scene(rawText) == "payment_success" &&
            capturedAt - lastCapturedAt in 0..CROSS_CHANNEL_DUPLICATE_WINDOW_MS &&
                preferences.getLong(
                    "transaction_started_at_com.eg.android.AlipayGphone",
                    0L,
                ) <= lastCapturedAt
        // When the claim applies, this is the earlier capture's time. Signatures computed at that
        // time can then match what the earlier signal produced.
        val foregroundDecisionAt = when {
            !onlyAfterForegroundClaim -> null
            source == "notification" -> lastCapturedAt
            // A screen capture shares the earlier capture's time only within the same
            // visit, or when the last signal came from the notification.
            source == "screen" &&
                pageSession == "com.eg.android.AlipayGphone" &&
                (!isNewScreenVisit || lastSource == "notification") -> lastCapturedAt
            else -> null
        }
        // Checked before pending resolution. When the payment is already recorded, resolve
        // receives null for the foreground time, so the capture is not merged into a pending
        // event.
        val recordedBeforeForegroundClaim = !force &&
            foregroundDecisionAt != null &&
            wasRecorded(preferences, provider, flow, amount, rawText, capturedAt)
        // A forced capture skips both pending matching and the recorded check.
        if (!force) {
            val matchingPending = PaymentPendingCapture.resolve(
                queue, candidateSignatures,
                source == "screen",
                isNewScreenVisit,
                manualCapture,
                PaymentDuplicateDetector.signatures(
                    provider,
                    flow,
                    amount,
                    rawText,
                    foregroundDecisionAt ?: capturedAt,
                ),
                rawText,
                if (recordedBeforeForegroundClaim) null else foregroundDecisionAt,
            )
            if (matchingPending != null) {
                // When the new text carries a transaction reference, its candidate signatures are
                // appended to the matched event's duplicateKeys without repeats, and the queue is
                // saved. rememberRecordedPayment later folds these keys into the recorded record.
                if (PaymentDuplicateDetector.hasTransactionReference(rawText)) {
                    val event = matchingPending.event!!
                    val keys = event.optJSONArray("duplicateKeys") ?: JSONArray()
                    val existing = (0 until keys.length()).map(keys::getString).toSet()
                    candidateSignatures.forEach { signature ->
                        if (signature !in existing) keys.put(signature)
                    }
                    event.put("duplicateKeys", keys)
                        .put("hasTransactionReference", true)
                    preferences.edit().putString(EVENTS, queue.toString()).apply()
                }
                Log.i(
                    "NornelioAutoLedger",
                    "Pending capture feedback: ${matchingPending.result}, " +
                        "manual=$manualCapture, newVisit=$isNewScreenVisit",
                )
                trace("pending_capture", mapOf("result" to matchingPending.result.name))
                return matchingPending
            }
        }
        // Uses the foreground time as the identity-upgrade time, so a recorded record from the
        // earlier capture can absorb this capture's signatures.
        if (!force &&
            (
                recordedBeforeForegroundClaim ||
                    wasRecorded(
                        preferences, provider, flow, amount, rawText,
                        capturedAt, foregroundDecisionAt,
                    )
                )
        ) {
            // A new visit or a manual screen capture gets recordedDuplicate so the caller can
            // react. Every other case is ignored quietly.
            if (source == "screen" &&
                (isNewScreenVisit || manualCapture)
            ) {
                trace("recorded_duplicate")
                return PaymentEnqueueOutcome(PaymentEnqueueResult.recordedDuplicate)
            }
            return ignored("recorded payment already handled during this page visit")
        }

        // A null merchant contributes an empty field, e.g. "provider|expense|12.00|".
        val fingerprint = "$provider|$flow|$amount|${merchant.orEmpty()}"
        val pageKey = PaymentRecognitionPolicy.completedPageKey(
            provider,
            flow,
            kind,
        )
        val completedPageAt = pageSession?.let {
            preferences.getLong(
                "completed_page_at_$it",
                0L,
            )
        } ?: 0L
        val transactionStartedAt = pageSession?.let {
            preferences.getLong(
                "transaction_started_at_$it",
                0L,
            )
        } ?: 0L
        val latestCapturedAt = preferences.getLong(LAST_CAPTURED_AT, 0L)
        val latestSource = preferences.getString(LAST_SOURCE, null)
        // There are two routes to a duplicate. The first is the same fingerprint within 15 000 ms,
        // unless this page's screen transaction started after the last capture. The second is the
        // same provider, flow and amount from a different source within 20 000 ms. For example, a
        // notification at 10 000 and a screen capture at 25 000 differ by 15 000 ms, so the second
        // route holds.
        val isDuplicate = (
            preferences.getString(LAST_FINGERPRINT, null) == fingerprint &&
                !(source == "screen" &&
                    pageSession != null &&
                    transactionStartedAt > latestCapturedAt) &&
                capturedAt - latestCapturedAt < DUPLICATE_WINDOW_MS
            ) || (
            preferences.getString(LAST_PROVIDER, null) == provider &&
                preferences.getString(LAST_FLOW, null) == flow &&
                preferences.getString(LAST_AMOUNT, null) == amount &&
                latestSource != source &&
                capturedAt - latestCapturedAt < CROSS_CHANNEL_DUPLICATE_WINDOW_MS
            )
        // Holds when the last capture was a screen capture of the same provider, flow and amount,
        // its kind matches or was never stored, and no newer transaction started on this page.
        val samePageSession = pageSession != null &&
            preferences.getString(LAST_SOURCE, null) == "screen" &&
            preferences.getString(LAST_PROVIDER, null) == provider &&
            preferences.getString(LAST_FLOW, null) == flow &&
            preferences.getString(LAST_AMOUNT, null) == amount &&
            (preferences.getString(LAST_KIND, null) == null || preferences.getString(LAST_KIND, null) == kind) &&
            transactionStartedAt <= latestCapturedAt
        val rememberedPageAmount = pageSession?.let {
            preferences.getString(
                "completed_page_amount_$it",
                null,
            )
        }
        // Compares through amountsEqual, not string equality, against the amount remembered for
        // this page session.
        val sameAmount = rememberedPageAmount != null &&
            PaymentTextParser.amountsEqual(rememberedPageAmount, amount)
        // Any one of order identity, payment minute or transaction reference lets an otherwise
        // duplicate capture through at the suppression check below.
        val hasTransactionIdentity = PaymentDuplicateDetector.hasOrderIdentity(rawText) ||
            PaymentDuplicateDetector.paymentMinute(rawText) != null ||
            PaymentDuplicateDetector.hasTransactionReference(rawText)
        // The completed-page decision is left to PaymentRecognitionPolicy and applies only when a
        // page session is given.
        val deferredDuplicate = pageSession != null &&
            PaymentRecognitionPolicy.shouldSuppressCompletedPage(
                preferences.getString(
                    "completed_page_key_$pageSession",
                    null,
                ) == pageKey,
                sameAmount,
                transactionStartedAt,
                completedPageAt,
                samePageSession,
                hasTransactionIdentity,
            )
        // Covers an automatic in-visit Alipay screen capture with no transaction identity on the
        // same completed page. It applies when discountReconciles accepts the remembered amount,
        // the new amount, the text and the discount together.
        val conflictingDeadlineDiscount = source == "screen" &&
            pageSession == "com.eg.android.AlipayGphone" &&
            !isNewScreenVisit &&
            !manualCapture &&
            !hasTransactionIdentity &&
            preferences.getString("completed_page_key_$pageSession", null) ==
                pageKey &&
            transactionStartedAt <= completedPageAt &&
            rememberedPageAmount != null &&
            PaymentTextParser.discountReconciles(
                rememberedPageAmount,
                amount,
                rawText,
                discountAmount,
            )
        // Forced and manual captures bypass all three suppressions.
        if (!force && !manualCapture && (
                deferredDuplicate || conflictingDeadlineDiscount ||
                    (isDuplicate && !hasTransactionIdentity)
                )
        ) {
            return ignored("recent page without a new transaction identity")
        }
        // With an order identity, the sorted candidate signatures are appended. Orders sharing a
        // fingerprint and a capture time, as prepareOrderReview produces, then get different ids.
        // Sorting keeps the id independent of set order.
        val eventSignature = if (PaymentDuplicateDetector.hasOrderIdentity(rawText)) {
            "$fingerprint|$capturedAt|${candidateSignatures.sorted().joinToString()}"
        } else {
            "$fingerprint|$capturedAt"
        }
        // Produces 64 lowercase hex characters. The same signature always yields the same id.
        val id = sha256(eventSignature)

        // A missing merchant is stored as JSON null. An event awaits annotation when it belongs to
        // a review batch or when the annotation prompt is enabled.
        val event = JSONObject()
            .put("id", id)
            .put("provider", provider)
            .put("amount", amount)
            .put("merchant", merchant?.take(MAX_MERCHANT_LENGTH) ?: JSONObject.NULL)
            .put("kind", kind)
            .put("flow", flow)
            .put("source", source)
            .put("recognitionMethod", recognitionMethod)
            .put("amountSource", amountSource)
            .put("confirmation", confirmation)
            .put("rawText", rawText.take(MAX_RAW_TEXT_LENGTH))
            .put("note", note.take(MAX_NOTE_LENGTH))
            .put("pageKey", pageKey)
            .put("pageSession", pageSession.orEmpty())
            .put("allowDuplicate", force)
            .put("awaitingAnnotation", reviewBatchId != null || annotationPromptEnabled(context))
            .put("capturedAt", capturedAt)
        if (reviewBatchId != null) event.put("reviewBatchId", reviewBatchId)
        // Non-finite values are left out because org.json rejects NaN and infinities.
        if (merchantConfidence != null && merchantConfidence.isFinite()) {
            event.put("merchantConfidence", merchantConfidence)
        }
        if (discountValue != null) {
            // toPlainString avoids exponent form, so 1E+1 is stored as "10".
            event.put("discountAmount", discountValue.toPlainString())
        }

        queue.put(event)
        // The queue and the last-capture fields go in one edit, so the next call's duplicate
        // checks see the event and its fingerprint together.
        val editor = preferences.edit()
            .putString(EVENTS, queue.toString())
            .putString(LAST_FINGERPRINT, fingerprint)
            .putLong(LAST_CAPTURED_AT, capturedAt)
            .putString(LAST_PROVIDER, provider)
            .putString(LAST_FLOW, flow)
            .putString(LAST_AMOUNT, amount)
            .putString(LAST_SOURCE, source)
            .putString(LAST_KIND, kind)
        // This page memory feeds deferredDuplicate and conflictingDeadlineDiscount on later
        // captures of the same session. beginScreenTransaction also reads completed_page_at.
        if (pageSession != null) {
            editor.putString("completed_page_key_$pageSession", pageKey)
                .putString(
                    "completed_page_amount_$pageSession",
                    amount,
                )
                .putLong("completed_page_at_$pageSession", capturedAt)
        }
        editor.apply()
        val awaitingAnnotation = event.optBoolean("awaitingAnnotation")
        Log.i("NornelioAutoLedger", "Enqueued id=$id awaitingAnnotation=$awaitingAnnotation")
        trace("enqueued", mapOf("eventId" to id, "awaitingAnnotation" to awaitingAnnotation))
        PaymentCaptureStore.recordCaptured(
            context,
            provider,
            kind,
            amount,
            capturedAt,
            awaitingAnnotation,
        )
        // Batch items get no per-item feedback or broadcast. finishOrderReview sends one broadcast
        // if anything is saved.
        if (reviewBatchId == null) {
            AutomaticLedgerFeedback.show(
                context,
                provider,
                kind,
                amount,
                recordId = if (awaitingAnnotation) null else "automatic-payment-$id",
                awaitingAnnotation = awaitingAnnotation,
            )
            val broadcastAction = if (awaitingAnnotation) {
                ACTION_ANNOTATION_REQUIRED
            } else {
                ACTION_PAYMENT_CAPTURED
            }
            context.sendBroadcast(
                Intent(broadcastAction).setPackage(context.packageName),
            )
        }
        return PaymentEnqueueOutcome(PaymentEnqueueResult.enqueued, event)
    }

    /**
     * Enqueues each order as a new screen visit in its own page session, packageName#orderKey. All
     * orders share one capture time and a batch id built from it. The returned list is what the
     * review shows, and recorded duplicates are included as display-only items.
     */
    @Synchronized
    internal fun prepareOrderReview(
        context: Context,
        orders: List<StorefrontPaymentPageParser.Order>,
        packageName: String,
        recognitionMethod: String,
        capturedAt: Long,
        manualCapture: Boolean = false,
        ocrResult: PaymentOcrResult? = null,
    ): List<AutomaticLedgerReviewItem> {
        val batchId = "orders-$capturedAt"
        val items = mutableListOf<AutomaticLedgerReviewItem>()
        orders.forEach { order ->
            val confidence = ocrResult?.merchantConfidence(order.payment.merchant)
            // Each call re-enters the object's lock from the same thread, which Kotlin's
            // @Synchronized permits.
            val outcome = enqueue(
                context = context,
                provider = order.payment.provider,
                amount = order.payment.amount,
                merchant = order.payment.merchant,
                kind = order.payment.kind,
                flow = order.payment.flow,
                source = "screen",
                recognitionMethod = recognitionMethod,
                amountSource = "订单列表付款金额",
                confirmation = "订单分组状态与付款金额",
                rawText = order.rawText,
                pageSession = "$packageName#${order.key}",
                isNewScreenVisit = true,
                manualCapture = manualCapture,
                capturedAt = capturedAt,
                reviewBatchId = batchId,
                merchantConfidence = confidence,
            )
            when (outcome.result) {
                PaymentEnqueueResult.enqueued,
                PaymentEnqueueResult.pendingAnnotation,
                -> {
                    // A pendingAnnotation result carrying no event is skipped entirely.
                    val captured = outcome.event ?: return@forEach
                    val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    // Reread after enqueue has written, so the tag and the removal of
                    // annotationFallback land on the stored event, including an existing event
                    // matched as pending.
                    val queue = JSONArray(preferences.getString(EVENTS, "[]"))
                    for (index in 0 until queue.length()) {
                        val candidate = queue.getJSONObject(index)
                        if (candidate.optString("id") == captured.optString("id")) {
                            candidate.put("reviewBatchId", batchId)
                            candidate.remove("annotationFallback")
                        }
                    }
                    preferences.edit().putString(EVENTS, queue.toString()).apply()
                    // Displays a copy, so edits made during review do not alter the captured
                    // object.
                    val display = JSONObject(captured.toString()).put("reviewBatchId", batchId)
                    items += AutomaticLedgerReviewItem(display)
                }
                PaymentEnqueueResult.recordedDuplicate -> {
                    // Built from the order alone, with no id, and marked recorded so
                    // finishOrderReview skips it.
                    val display = JSONObject()
                        .put("provider", order.payment.provider)
                        .put("kind", order.payment.kind)
                        .put("flow", order.payment.flow)
                        .put("amount", order.payment.amount)
                        .put("merchant", order.payment.merchant)
                        .put("rawText", order.rawText)
                        .put("capturedAt", capturedAt)
                    items += AutomaticLedgerReviewItem(display, recorded = true)
                }
                else -> Unit
            }
        }
        // Merges items that resolved to the same queued event. Recorded items have no id and fall
        // back to their raw text.
        return items.distinctBy { it.event.optString("id").ifEmpty { it.event.optString("rawText") } }
    }

    /**
     * Returns copies of the batch's events still awaiting annotation. Events already annotated or
     * discarded drop out.
     */
    @Synchronized
    internal fun orderReview(context: Context, batchId: String): List<AutomaticLedgerReviewItem> {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val queue = JSONArray(preferences.getString(EVENTS, "[]"))
        return (0 until queue.length())
            .map(queue::getJSONObject)
            .filter { it.optString("reviewBatchId") == batchId && it.optBoolean("awaitingAnnotation") }
            .map { AutomaticLedgerReviewItem(JSONObject(it.toString())) }
    }

    /**
     * Saves the selected items when save is true and discards every other non-recorded item. It
     * returns how many were annotated and broadcasts once when that count is above zero.
     */
    @Synchronized
    internal fun finishOrderReview(
        context: Context,
        items: List<AutomaticLedgerReviewItem>,
        save: Boolean,
    ): Int {
        var saved = 0
        items.filterNot { it.recorded }.forEach { item ->
            val event = item.event
            if (save && item.selected) AutomaticLedgerAnnotationPrompt.prepareDraft(context, event)
            val annotated = if (save && item.selected) {
                val flow = event.optString("flow")
                val kind = event.optString("kind")
                val classifiedCategory = AutomaticPaymentCategoryClassifier.classify(
                    flow,
                    kind,
                    event.optString("merchant"),
                    event.optString("rawText"),
                    event.optString("provider"),
                )
                // A stored categoryId wins. Otherwise the classifier's id is used, and if the
                // classifier gives nothing, income-other or expense-other is chosen by flow.
                val categoryId = event.optString("categoryId").ifEmpty {
                    classifiedCategory?.id ?: if (flow == "income") {
                        "income-other"
                    } else {
                        "expense-other"
                    }
                }
                annotate(
                    context,
                    event.optString("id"),
                    event.optString("flow", "expense"),
                    event.optString("category").ifEmpty { classifiedCategory?.name ?: "其他" },
                    categoryId,
                    event.optBoolean("categoryIsUserSelected"),
                    if (event.has("accountId")) event.optString("accountId") else null,
                    event.optString("merchant"),
                    event.optString("note"),
                    notify = false,
                )
            } else {
                // discardAnnotation can also drop other queued events it judges to be the same
                // bill.
                discardAnnotation(context, event.optString("id"))
                false
            }
            if (annotated) saved += 1
        }
        if (saved > 0) {
            context.sendBroadcast(Intent(ACTION_PAYMENT_CAPTURED).setPackage(context.packageName))
        }
        return saved
    }

    fun setAnnotationPromptEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(ANNOTATION_PROMPT_ENABLED, enabled)
            .apply()
    }

    fun annotationPromptEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(ANNOTATION_PROMPT_ENABLED, false)
    }

    fun setAnnotationPromptCategoryDisplayMode(context: Context, mode: String) {
        // Any value other than "separate" is stored as "together".
        val nextMode = if (mode == "separate") "separate" else "together"
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(ANNOTATION_PROMPT_CATEGORY_DISPLAY_MODE, nextMode)
            .apply()
    }

    /**
     * value must parse as a JSON array, or JSONArray throws. Only the last MAX_RECORDED_PAYMENTS
     * entries are kept, and entries that are not objects are skipped. The result overwrites the
     * stored synced list.
     */
    fun replaceSyncedRecordedPayments(context: Context, value: String) {
        val records = JSONArray(value)
        val signatures = JSONArray()
        // With 620 records, the loop starts at index 120 and keeps indices 120 to 619.
        for (index in max(records.length() - MAX_RECORDED_PAYMENTS, 0) until records.length()) {
            val record = records.optJSONObject(index) ?: continue
            val provider = record.optString("provider")
            val flow = record.optString("flow", "expense")
            val amount = record.optString("amount")
            // Only a 64-character lowercase hex key is used. It goes into the rawText position of
            // signatures, and without it the text is empty.
            val orderSignature = record.optString("orderListKey")
                .takeIf { it.matches(Regex("[a-f0-9]{64}")) }
                ?.let { "自动记账订单列表标识:$it" }
                .orEmpty()
            val signatureSet = PaymentDuplicateDetector.signatures(
                provider,
                flow,
                amount,
                orderSignature,
                record.optLong("createdAt"),
            )
            signatures.put(JSONObject().put("keys", JSONArray(signatureSet.toList())))
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(SYNCED_RECORDED_PAYMENTS, signatures.toString())
            .apply()
    }

    /**
     * Updates the first event with this id and clears awaitingAnnotation. It returns false and
     * writes nothing when no event matches.
     */
    @Synchronized
    fun annotate(
        context: Context,
        id: String,
        flow: String,
        category: String,
        categoryId: String,
        categoryIsUserSelected: Boolean,
        accountId: String?,
        merchant: String,
        note: String,
        notify: Boolean = true,
    ): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val queue = JSONArray(preferences.getString(EVENTS, "[]"))
        var matched = false
        for (index in 0 until queue.length()) {
            val event = queue.getJSONObject(index)
            if (event.optString("id") != id) continue
            val safeFlow = if (flow == "income") "income" else "expense"
            event.put("flow", safeFlow)
            event.put("category", category)
            event.put("categoryId", categoryId)
            event.put("categoryIsUserSelected", categoryIsUserSelected)
            if (accountId == null) {
                event.remove("accountId")
            } else {
                event.put("accountId", accountId)
            }
            // Compared against the stored merchant before it is overwritten. Any change to the
            // text drops the old confidence.
            if (merchant != event.optString("merchant")) {
                event.remove("merchantConfidence")
            }
            event.put("merchant", merchant.take(MAX_MERCHANT_LENGTH))
            event.put("note", note.take(MAX_NOTE_LENGTH))
            // Recomputed because annotation may switch the flow between income and expense.
            event.put(
                "pageKey",
                PaymentRecognitionPolicy.completedPageKey(
                    event.optString("provider"),
                    safeFlow,
                    event.optString("kind"),
                ),
            )
            event.put("awaitingAnnotation", false)
            matched = true
            break
        }
        if (matched) {
            preferences.edit().putString(EVENTS, queue.toString()).apply()
            // Finds the event just edited in the same array, so first() cannot fail here.
            val savedEvent = (0 until queue.length())
                .asSequence()
                .map(queue::getJSONObject)
                .first { it.optString("id") == id }
            PaymentCaptureStore.recordCaptured(
                context,
                savedEvent.optString("provider"),
                savedEvent.optString("kind"),
                savedEvent.optString("amount"),
                savedEvent.optLong("capturedAt"),
            )
            if (notify) {
                AutomaticLedgerFeedback.show(
                    context,
                    savedEvent.optString("provider"),
                    savedEvent.optString("kind"),
                    savedEvent.optString("amount"),
                    recordId = "automatic-payment-$id",
                )
            }
            if (notify) {
                context.sendBroadcast(Intent(ACTION_PAYMENT_CAPTURED).setPackage(context.packageName))
            }
        }
        return matched
    }

    /**
     * The flag makes nextAnnotation skip the event and makes pending show it. The broadcast
     * prompts the app to reload.
     */
    @Synchronized
    fun deferAnnotationToApp(context: Context, id: String): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val queue = JSONArray(preferences.getString(EVENTS, "[]"))
        var matched = false
        for (index in 0 until queue.length()) {
            val event = queue.getJSONObject(index)
            if (event.optString("id") != id) continue
            matched = true
            event.put("annotationFallback", true)
            break
        }
        if (matched) {
            preferences.edit().putString(EVENTS, queue.toString()).apply()
            context.sendBroadcast(
                Intent(ACTION_PAYMENT_CAPTURED).setPackage(context.packageName),
            )
        }
        return matched
    }

    /**
     * Rebuilds the queue without every event judged to be the same bill as the discarded one. It
     * returns false only when the id is absent.
     */
    @Synchronized
    fun discardAnnotation(context: Context, id: String): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val queue = JSONArray(preferences.getString(EVENTS, "[]"))
        val discarded = (0 until queue.length())
            .asSequence()
            .map(queue::getJSONObject)
            .firstOrNull { it.optString("id") == id }
            ?: return false
        val provider = discarded.optString("provider")
        val amount = discarded.optString("amount")
        val flow = discarded.optString("flow", "expense")
        val capturedAt = discarded.optLong("capturedAt", 0L)
        val rawText = discarded.optString("rawText")
        // Signature matching is used only when the text has an order identity. Otherwise each
        // event is compared by provider, amount and time through PaymentRecognitionPolicy.
        val rejectedSignatures = if (PaymentDuplicateDetector.hasOrderIdentity(rawText)) {
            PaymentDuplicateDetector.matchingSignatures(
                provider, flow, amount, rawText, capturedAt,
            )
        } else {
            emptySet()
        }
        val discardedSession = discarded.optString("pageSession")
        // For sessions like packageName#orderKey this yields the package. Without '#', the whole
        // session string is used.
        val discardedPackage = discardedSession.substringBefore('#')
        if (PaymentTextParser.providerFor(discardedPackage) != null) {
            val candidateSignatures = PaymentDuplicateDetector.matchingSignatures(
                provider, flow, amount, rawText, capturedAt,
            )
            // The bill is marked rejected for the current visit only when the package maps to a
            // provider.
            PaymentAccessibilityService.markRejectedBillForCurrentVisit(
                discardedPackage,
                candidateSignatures,
            )
        }
        val remaining = JSONArray()
        for (index in 0 until queue.length()) {
            val event = queue.getJSONObject(index)
            val sameBill = if (rejectedSignatures.isNotEmpty()) {
                val eventSignatures = PaymentDuplicateDetector.matchingSignatures(
                    event.optString("provider"),
                    event.optString("flow", "expense"),
                    event.optString("amount"),
                    event.optString("rawText"),
                    event.optLong("capturedAt"),
                )
                rejectedSignatures.any { it in eventSignatures }
            } else {
                PaymentRecognitionPolicy.matchesRejectedPayment(
                    provider,
                    amount,
                    capturedAt,
                    event.optString("provider"),
                    event.optString("amount"),
                    event.optLong("capturedAt", 0L),
                )
            }
            if (!sameBill) remaining.put(event)
        }
        // The same edit also removes the rejected_transactions key from this file.
        preferences.edit()
            .putString(EVENTS, remaining.toString())
            .remove("rejected_transactions")
            .apply()
        AutomaticLedgerFeedback.cancelAwaiting(context)
        return true
    }

    /**
     * Returns the first event still awaiting annotation and not deferred. It comes from a freshly
     * parsed array, so changes to it are not saved.
     */
    @Synchronized
    fun nextAnnotation(context: Context): JSONObject? {
        val queue = JSONArray(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(EVENTS, "[]"),
        )
        return (0 until queue.length())
            .asSequence()
            .map(queue::getJSONObject)
            .firstOrNull {
                it.optBoolean("awaitingAnnotation") &&
                    !it.optBoolean("annotationFallback")
            }
    }

    /**
     * Returns the JSON string of events visible to the app: those not awaiting annotation, and
     * deferred ones.
     */
    @Synchronized
    fun pending(context: Context): String {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val queue = JSONArray(preferences.getString(EVENTS, "[]"))
        val visibleEvents = JSONArray()
        var changed = false
        for (index in 0 until queue.length()) {
            val event = queue.getJSONObject(index)
            val awaitingAnnotation = event.optBoolean("awaitingAnnotation", false)
            // An awaiting event outside any review batch is deferred when no prompt window is
            // showing, so it does not stay hidden. Batch events awaiting annotation stay hidden.
            if (
                awaitingAnnotation &&
                    !event.optBoolean("annotationFallback") &&
                    !event.has("reviewBatchId") &&
                    !AutomaticLedgerPromptWindow.hasPrompt()
            ) {
                event.put("annotationFallback", true)
                changed = true
            }
            if (!awaitingAnnotation || event.optBoolean("annotationFallback")) {
                visibleEvents.put(event)
            }
        }
        // Writes back only when some event was newly deferred.
        if (changed) {
            preferences.edit().putString(EVENTS, queue.toString()).apply()
        }
        return visibleEvents.toString()
    }

    fun diagnostic(context: Context): String {
        return PaymentCaptureStore.diagnostic(context)
    }

    /**
     * Removes every event with this id and remembers each one's signatures before the shortened
     * queue is written. An unknown id leaves the queue as it was.
     */
    @Synchronized
    fun acknowledge(context: Context, id: String) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val queue = JSONArray(preferences.getString(EVENTS, "[]"))
        val remaining = JSONArray()
        for (index in 0 until queue.length()) {
            val event = queue.getJSONObject(index)
            if (event.optString("id") == id) {
                rememberRecordedPayment(preferences, event)
                Log.i("NornelioAutoLedger", "Acknowledged id=$id after Flutter import")
            } else {
                remaining.put(event)
            }
        }
        preferences.edit().putString(EVENTS, remaining.toString()).apply()
    }

    /**
     * Checks locally recorded payments first, then the synced list. The synced list gets plain
     * signature matching only and is never written back.
     */
    private fun wasRecorded(
        preferences: SharedPreferences,
        provider: String,
        flow: String,
        amount: String,
        rawText: String,
        capturedAt: Long,
        identityUpgradeCapturedAt: Long? = null,
    ): Boolean {
        val matchingSignatures = PaymentDuplicateDetector.matchingSignatures(
            provider, flow, amount, rawText, capturedAt,
        )
        val existing = recentRecordedPayments(preferences)
        // Upgrade signatures are computed at the earlier capture's time only when the text carries
        // a transaction reference but no order identity.
        val upgradeSignatures = if (
            identityUpgradeCapturedAt != null &&
            PaymentDuplicateDetector.hasTransactionReference(rawText) &&
            !PaymentDuplicateDetector.hasOrderIdentity(rawText)
        ) {
            PaymentDuplicateDetector.signatures(
                provider, flow, amount, rawText, identityUpgradeCapturedAt,
            )
        } else {
            emptySet()
        }
        val existingMatches = containsRecordedSignature(
            existing,
            matchingSignatures,
            upgradeSignatures,
            identityUpgradeCapturedAt,
        )
        // containsRecordedSignature may have added signatures to a record, so the list is saved on
        // a match. Saving also persists the age pruning.
        if (existingMatches) {
            preferences.edit().putString(RECORDED_PAYMENTS, existing.toString()).apply()
            return true
        }
        val synced = JSONArray(preferences.getString(SYNCED_RECORDED_PAYMENTS, "[]"))
        return containsRecordedSignature(synced, matchingSignatures)
    }

    /**
     * The first pass returns true on any direct signature overlap. The second pass may mutate a
     * record, and the caller must save records for that to last.
     */
    private fun containsRecordedSignature(
        records: JSONArray,
        candidateSignatures: Set<String>,
        upgradeSignatures: Set<String> = emptySet(),
        identityUpgradeCapturedAt: Long? = null,
    ): Boolean {
        for (index in 0 until records.length()) {
            val record = records.optJSONObject(index) ?: continue
            val signatures = record.optJSONArray("keys") ?: continue
            for (signatureIndex in 0 until signatures.length()) {
                if (signatures.optString(signatureIndex) in candidateSignatures) return true
            }
        }
        for (index in 0 until records.length()) {
            val record = records.optJSONObject(index) ?: continue
            val signatures = record.optJSONArray("keys") ?: continue
            // Upgrades only a record captured exactly at the given time, marked
            // identityUpgradeAllowed, and with hasTransactionReference false. A missing reference
            // flag reads as true and is skipped. Example: a record at 5 000 with the flag false
            // matches, absorbs the new signatures and becomes true, so a second upgrade of it
            // fails this test.
            if (
                identityUpgradeCapturedAt == null ||
                record.optLong("capturedAt", -1L) != identityUpgradeCapturedAt ||
                !record.optBoolean("identityUpgradeAllowed") ||
                record.optBoolean("hasTransactionReference", true)
            ) {
                continue
            }
            for (signatureIndex in 0 until signatures.length()) {
                if (signatures.optString(signatureIndex) in upgradeSignatures) {
                    candidateSignatures.forEach(signatures::put)
                    record.put("hasTransactionReference", true)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Builds one record from signatures at the event's capture time plus any duplicateKeys merged
     * by later captures. It stores upgrade eligibility, the reference flag and the current time as
     * recordedAt.
     */
    private fun rememberRecordedPayment(
        preferences: SharedPreferences,
        event: JSONObject,
    ) {
        val records = recentRecordedPayments(preferences)
        val provider = event.optString("provider")
        val flow = event.optString("flow", "expense")
        val amount = event.optString("amount")
        val rawText = event.optString("rawText")
        val signatures = PaymentDuplicateDetector.signatures(
            provider,
            flow,
            amount,
            rawText,
            event.optLong("capturedAt"),
        ).toMutableSet()
        event.optJSONArray("duplicateKeys")?.let { keys ->
            for (index in 0 until keys.length()) {
                signatures.add(keys.getString(index))
            }
        }
        records.put(
            JSONObject()
                .put("keys", JSONArray(signatures.toList()))
                .put("capturedAt", event.optLong("capturedAt"))
                .put(
                    "identityUpgradeAllowed",
                    PaymentDuplicateDetector.canUpgradeLiveIdentity(
                        provider,
                        flow,
                        event.optString("kind"),
                        rawText,
                    ),
                )
                .put(
                    "hasTransactionReference",
                    event.optBoolean("hasTransactionReference") ||
                        PaymentDuplicateDetector.hasTransactionReference(rawText),
                )
                .put("recordedAt", System.currentTimeMillis()),
        )
        // Keeps only the newest MAX_RECORDED_PAYMENTS records, with the new record last.
        val trimmed = JSONArray()
        for (index in max(records.length() - MAX_RECORDED_PAYMENTS, 0) until records.length()) {
            trimmed.put(records.get(index))
        }
        preferences.edit().putString(RECORDED_PAYMENTS, trimmed.toString()).apply()
    }

    /**
     * Drops records whose recordedAt is older than the retention cutoff. A record without
     * recordedAt reads as 0 and is dropped.
     */
    private fun recentRecordedPayments(
        preferences: SharedPreferences,
    ): JSONArray {
        val records = JSONArray(preferences.getString(RECORDED_PAYMENTS, "[]"))
        val retained = JSONArray()
        val cutoff = System.currentTimeMillis() - RECORDED_PAYMENT_RETENTION_MS
        for (index in 0 until records.length()) {
            val record = records.optJSONObject(index) ?: continue
            if (record.optLong("recordedAt") >= cutoff) retained.put(record)
        }
        return retained
    }

    /**
     * Hashes the UTF-8 bytes. Each byte, negative ones included, formats as two lowercase hex
     * digits, giving 64 characters.
     */
    private fun sha256(value: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
