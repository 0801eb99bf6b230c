/*
 * Keeps payment-capture state in one private SharedPreferences file, with keys per package name
 * plus one shared diagnostic slot. A candidate holds a kind, an optional amount, a merchant and a
 * capture time, and expires after two or five minutes. Amount confirmation counts repeated
 * sightings of the same screen amount, and recognition history is an appended text log with a
 * length cap. Every record method overwrites the single DIAGNOSTIC key with a JSON object of
 * provider, status, message and capturedAt, so the last writer wins across providers, though
 * recordSeen and recordScreenshotUnavailable hold back while another workflow looks active. All
 * writes end in Editor.apply, which updates memory at once and writes to disk asynchronously.
 */
package com.nornelio.nornelio

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

internal object PaymentCaptureStore {
    private const val PREFS = "automatic_ledger"
    private const val DIAGNOSTIC = "diagnostic"

    /**
     * Candidates with an amount live five minutes and ones with only a detected action live two,
     * as chosen in candidateTtl.
     */
    private const val CANDIDATE_TTL_MS = 5 * 60 * 1000L
    private const val INTENT_ONLY_TTL_MS = 2 * 60 * 1000L
    /**
     * Windows in confirmScreenAmount within which a repeat of the same amount for the special
     * package is not counted again; the longer one applies when waitForOffers is set.
     */
    private const val ALIPAY_AMOUNT_STABLE_MS = 600L
    private const val ALIPAY_OFFER_STABLE_MS = 1500L
    private const val AMOUNT_CONFIRMATION_TTL_MS = 30_000L
    /**
     * Caps in characters on each recognition entry's content and on the whole stored history per
     * package.
     */
    private const val RECOGNITION_ENTRY_MAX_LENGTH = 2_000
    private const val RECOGNITION_HISTORY_MAX_LENGTH = 12_000

    /**
     * Stores the newest candidate for a package and publishes a candidate diagnostic. When amount
     * is null, the stored amount is kept only if the stored kind matches the new kind, so an event
     * without an amount does not wipe a known amount for the same kind.
     */
    fun saveCandidate(
        context: Context,
        packageName: String,
        provider: String,
        kind: PaymentKind,
        amount: String?,
        merchant: String?,
        capturedAt: Long
    ) {
        val preferences = prefs(context)
        val retainedAmount = amount ?: preferences
            .getString("candidate_amount_$packageName", null)
            ?.takeIf { preferences.getString("candidate_kind_$packageName", null) == kind.name }
        preferences.edit()
            .putString("candidate_kind_$packageName", kind.name)
            .putString("candidate_merchant_$packageName", merchant.orEmpty())
            .putLong("candidate_at_$packageName", capturedAt)
            .putString(
                DIAGNOSTIC,
                diagnosticJson(provider, "candidate", candidateMessage(kind, retainedAmount), capturedAt)
            )
            .apply {
                if (retainedAmount == null) remove("candidate_amount_$packageName")
                else putString("candidate_amount_$packageName", retainedAmount)
            }
            .apply()
    }

    /**
     * Returns null when no candidate was saved (timestamp 0), when the kind is missing or no
     * longer a PaymentKind name, or when the candidate has expired. For example, a candidate saved
     * at 1_000_000 without an amount and read at 1_130_000 has elapsed 130_000, above the 120_000
     * limit, so the result is null; with an amount, the 300_000 limit keeps it.
     */
    fun recentCandidate(context: Context, packageName: String, now: Long): PaymentCandidate? {
        val preferences = prefs(context)
        val capturedAt = preferences.getLong("candidate_at_$packageName", 0L)
        if (capturedAt == 0L) return null
        val kind = preferences.getString("candidate_kind_$packageName", null) ?: return null
        val storedAmount = preferences.getString("candidate_amount_$packageName", null)
        val elapsed = now - capturedAt
        val candidate = PaymentCandidate(
            kind = runCatching { PaymentKind.valueOf(kind) }.getOrNull() ?: return null,
            amount = storedAmount,
            merchant = preferences.getString("candidate_merchant_$packageName", null),
            capturedAt = capturedAt
        )
        // A stored time later than now gives a negative elapsed, which passes this check.
        return if (elapsed <= candidateTtl(storedAmount)) candidate else null
    }

    /**
     * Removes the four candidate keys for the package and leaves the confirmation and history keys
     * alone.
     */
    fun clearCandidate(context: Context, packageName: String) {
        prefs(context).edit()
            .remove("candidate_kind_$packageName")
            .remove("candidate_amount_$packageName")
            .remove("candidate_merchant_$packageName")
            .remove("candidate_at_$packageName")
            .apply()
    }

    /**
     * Counts repeated sightings of the same amount on the package's screen, stores the value,
     * count and time, and returns the count.
     */
    fun confirmScreenAmount(
        context: Context,
        packageName: String,
        amount: String,
        capturedAt: Long,
        waitForOffers: Boolean = false
    ): Int {
        val preferences = prefs(context)
        val previousAmount = preferences.getString("amount_confirmation_value_$packageName", null)
        val previousAt = preferences.getLong("amount_confirmation_at_$packageName", 0L)
        val previousCount = preferences.getInt("amount_confirmation_count_$packageName", 0)
        // For the special package only, a repeat of the same amount inside the stability window
        // returns the stored count without writing, so the window is measured from the last
        // counted sighting. For example, after a count at 10_000, a repeat at 10_400 returns the
        // old count, while one at 10_700 falls through with the 600 ms window; with waitForOffers
        // it would still return the old count until 11_500.
        if (
            packageName == "com.eg.android.AlipayGphone" &&
            previousAmount != null &&
            PaymentTextParser.amountsEqual(previousAmount, amount) &&
            previousCount > 0
        ) {
            val elapsed = capturedAt - previousAt
            val stabilityWindow = if (waitForOffers) ALIPAY_OFFER_STABLE_MS else ALIPAY_AMOUNT_STABLE_MS
            if (elapsed in 0 until stabilityWindow) return previousCount
        }
        // The count restarts at 1 for a first sighting, a different amount, or a gap over 30_000
        // ms; otherwise PaymentRecognitionPolicy.nextConfirmationCount sets it. A capture time
        // earlier than the previous one does not restart the count.
        val count = if (
            previousAmount == null ||
            !PaymentTextParser.amountsEqual(previousAmount, amount) ||
            capturedAt - previousAt > AMOUNT_CONFIRMATION_TTL_MS
        ) {
            1
        } else {
            PaymentRecognitionPolicy.nextConfirmationCount(previousAmount, previousCount, amount)
        }
        preferences.edit()
            .putString("amount_confirmation_value_$packageName", amount)
            .putInt("amount_confirmation_count_$packageName", count)
            .putLong("amount_confirmation_at_$packageName", capturedAt)
            .apply()
        return count
    }

    /**
     * Appends one entry headed by the method and capturedAt in corner brackets, with a blank line
     * before it when history exists; blank content is ignored.
     */
    fun appendRecognition(
        context: Context,
        packageName: String,
        method: String,
        content: String,
        capturedAt: Long
    ) {
        if (content.isBlank()) return
        val preferences = prefs(context)
        val key = "recognition_history_$packageName"
        val existing = preferences.getString(key, "").orEmpty()
        val entry = buildString {
            if (existing.isNotBlank()) append("\n\n")
            append("【")
            append(method)
            append(" · ")
            append(capturedAt)
            append("】\n")
            // Content longer than 2_000 characters is cut to its first 2_000.
            append(content.take(RECOGNITION_ENTRY_MAX_LENGTH))
        }
        preferences.edit()
            .putString(key, (existing + entry).takeLast(RECOGNITION_HISTORY_MAX_LENGTH))
            .apply()
    }

    fun recognitionHistory(context: Context, packageName: String): String =
        prefs(context).getString("recognition_history_$packageName", "").orEmpty()

    fun clearRecognitionHistory(context: Context, packageName: String) {
        prefs(context).edit()
            .remove("recognition_history_$packageName")
            .apply()
    }

    /**
     * After this, the next confirmScreenAmount finds no previous amount and starts again at 1.
     */
    fun clearAmountConfirmation(context: Context, packageName: String) {
        prefs(context).edit()
            .remove("amount_confirmation_value_$packageName")
            .remove("amount_confirmation_count_$packageName")
            .remove("amount_confirmation_at_$packageName")
            .apply()
    }

    /**
     * Only writes a diagnostic showing count out of required; the stored confirmation count is not
     * changed here.
     */
    fun recordAmountConfirmation(
        context: Context,
        provider: String,
        amount: String,
        count: Int,
        required: Int,
        capturedAt: Long
    ) {
        prefs(context).edit()
            .putString(
                DIAGNOSTIC,
                diagnosticJson(
                    provider,
                    "confirmingAmount",
                    "完成页金额 ¥$amount 正在复核（$count/$required）",
                    capturedAt
                )
            )
            .apply()
    }

    /**
     * Writes a seen diagnostic unless the current one has status candidate or was written less
     * than 2_000 ms before capturedAt, so routine page events do not hide a pending workflow or a
     * just-recorded result. An unparsable diagnostic or a missing capturedAt reads as 0.
     */
    fun recordSeen(context: Context, provider: String, capturedAt: Long) {
        val preferences = prefs(context)
        val current = runCatching {
            JSONObject(preferences.getString(DIAGNOSTIC, "{}").orEmpty())
        }.getOrNull()
        val hasActiveWorkflow = current?.optString("status") == "candidate"
        val hasRecentAcceptedEvent =
            capturedAt - (current?.optLong("capturedAt") ?: 0L) < 2_000L
        if (hasActiveWorkflow || hasRecentAcceptedEvent) return
        preferences.edit()
            .putString(
                DIAGNOSTIC,
                diagnosticJson(provider, "seen", "已收到页面事件，暂未发现可记账的完成状态", capturedAt)
            )
            .apply()
    }

    fun recordScreenshotUnavailable(context: Context, provider: String, capturedAt: Long) {
        val preferences = prefs(context)
        val current = runCatching {
            JSONObject(preferences.getString(DIAGNOSTIC, "{}").orEmpty())
        }.getOrNull()
        val activeProvider = current?.optString("provider") == provider
        val activeStatus = current?.optString("status") in setOf("candidate", "confirmingAmount")
        val elapsed = capturedAt - (current?.optLong("capturedAt") ?: 0L)
        // Keeps the existing diagnostic only when it comes from the same provider, has status
        // candidate or confirmingAmount, and is 0 to 30_000 ms old; a diagnostic stamped after
        // capturedAt gives a negative elapsed and is overwritten.
        if (activeProvider && activeStatus && elapsed in 0..AMOUNT_CONFIRMATION_TTL_MS) return
        preferences.edit()
            .putString(
                DIAGNOSTIC,
                diagnosticJson(
                    provider,
                    "screenshotUnavailable",
                    "页面文字不足以确认账单；当前系统不支持自动截图识别，请将系统截图分享至慢慢记",
                    capturedAt
                )
            )
            .apply()
    }

    fun recordMissingAmount(
        context: Context,
        provider: String,
        kind: PaymentKind,
        capturedAt: Long
    ) {
        prefs(context).edit()
            .putString(
                DIAGNOSTIC,
                diagnosticJson(
                    provider,
                    "missingAmount",
                    "发现${kind.label}完成，但未获取到金额",
                    capturedAt
                )
            )
            .apply()
    }

    /**
     * The message comes from PaymentScreenshotFailure.message with the raw error code appended.
     */
    fun recordOcrFailure(context: Context, provider: String, errorCode: Int, capturedAt: Long) {
        prefs(context).edit()
            .putString(
                DIAGNOSTIC,
                diagnosticJson(
                    provider,
                    "ocrFailure",
                    "${PaymentScreenshotFailure.message(errorCode)}（系统错误码：$errorCode）",
                    capturedAt
                )
            )
            .apply()
    }

    fun recordOcrStatus(context: Context, provider: String, message: String, capturedAt: Long) {
        prefs(context).edit()
            .putString(DIAGNOSTIC, diagnosticJson(provider, "ocr", message, capturedAt))
            .apply()
    }

    /**
     * awaitingAnnotation switches both the status and the message template.
     */
    fun recordCaptured(
        context: Context,
        provider: String,
        kind: String,
        amount: String,
        capturedAt: Long,
        awaitingAnnotation: Boolean = false
    ) {
        prefs(context).edit()
            .putString(
                DIAGNOSTIC,
                diagnosticJson(
                    provider,
                    if (awaitingAnnotation) "awaitingAnnotation" else "captured",
                    if (awaitingAnnotation) {
                        "已识别$kind ¥$amount，等待补充信息"
                    } else {
                        "已自动记录$kind ¥$amount"
                    },
                    capturedAt
                )
            )
            .apply()
    }

    /**
     * Returns the raw JSON text, or an empty JSON object when nothing has been recorded.
     */
    fun diagnostic(context: Context): String =
        prefs(context).getString(DIAGNOSTIC, "{}").orEmpty()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun candidateTtl(amount: String?): Long =
        if (amount == null) INTENT_ONLY_TTL_MS else CANDIDATE_TTL_MS

    private fun candidateMessage(kind: PaymentKind, amount: String?): String =
        if (amount == null) {
            "已检测到${kind.label}操作，等待完成"
        } else {
            "已检测到${kind.label} ¥$amount，等待完成"
        }

    /**
     * Builds the single diagnostic object that every record method writes; recordSeen and
     * recordScreenshotUnavailable read its status, provider and capturedAt back.
     */
    private fun diagnosticJson(
        provider: String,
        status: String,
        message: String,
        capturedAt: Long
    ): String =
        JSONObject()
            .put("provider", provider)
            .put("status", status)
            .put("message", message)
            .put("capturedAt", capturedAt)
            .toString()
}
