/*
 * Derives hashed keys that spot duplicate payment captures from the provider, flow, amount and
 * captured raw text. Transaction references and order identities found in the text give the
 * strongest keys, and a minute-level key comes from a payment time in the text or else from the
 * capture time. signatures builds every key stored for a capture, while matchingSignatures keeps
 * only the strongest kind present for lookup. paymentMinute is the shared time parser behind the
 * minute key, isHistorical, paymentTimeLabel and canUpgradeLiveIdentity.
 */
package com.nornelio.nornelio

import java.math.BigDecimal
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object PaymentDuplicateDetector {
    /**
     * Groups 1 to 6 are year, month, day, hour, minute and optional seconds. The lookarounds
     * reject matches that sit inside a longer alphanumeric run or that are followed by another
     * digit or colon.
     */
    private const val PAYMENT_DATE_TIME_PATTERN =
        """(?<![A-Za-z0-9])(\d{4})\s*[年./−–—-]\s*(\d{1,2})\s*[月./−–—-]\s*(\d{1,2})\s*日?\s*(\d{1,2})\s*[:：]\s*(\d{1,2})(?:\s*[:：]\s*(\d{1,2}))?(?![\d:：])"""

    /**
     * Group 1, a 64-character lowercase hex value, becomes the order-list signature.
     */
    private val orderIdentity =
        Regex("自动记账订单(?:列表|详情|商品)标识:([a-f0-9]{64})")

    private val PAYMENT_TIME_LABELS = listOf(
        "支付时间",
        "付款时间",
        "交易时间",
        "收款时间",
        "到账时间",
        "转账时间",
        "退款时间",
        "创建时间",
        "记账时间",
    )

    /**
     * Used only as a presence check, so paymentMinute returns null at once when no label appears.
     */
    private val PAYMENT_TIME_LABEL = Regex(PAYMENT_TIME_LABELS.joinToString("|"))

    private val PAYMENT_DATE_TIME = Regex(PAYMENT_DATE_TIME_PATTERN)

    /**
     * Group 1 allows a reference split by spaces or tabs, or continued on following lines that
     * hold only digits. transactionReferences removes those separators and discards results
     * shorter than 10 characters.
     */
    private val TRANSACTION_REFERENCE =
        Regex(
            """(?:交易单号|商户单号|转账单号|付款单号|退款单号|订单编号|订单号码|订单号|券号|流水号)\s*[:：]?\s*([A-Za-z0-9-]{4,}(?:[ \t]+[0-9]{3,})*(?:[ \t]*\r?\n[ \t]*[0-9]{1,20}(?=[ \t]*(?:\r?\n|$)))*)""",
        )

    fun hasOrderIdentity(rawText: String): Boolean = orderIdentity.containsMatchIn(rawText)

    fun hasTransactionReference(rawText: String): Boolean =
        transactionReferences(rawText).isNotEmpty()

    /** 升级只用于支付宝实时付款成功样本；有交易单号、订单身份或支付时间的排除。 */
    fun canUpgradeLiveIdentity(
        provider: String,
        flow: String,
        kind: String,
        rawText: String,
    ): Boolean =
        provider == "支付宝" &&
            flow == "expense" &&
            kind == "消费" &&
            !hasTransactionReference(rawText) &&
            !hasOrderIdentity(rawText) &&
            paymentMinute(rawText) == null &&
            PaymentRecognitionScenes.scene(rawText) == "payment_success"

    /**
     * Returns one key per reference, one per order identity and always exactly one minute key, so
     * every stored record keeps a time-based fallback.
     */
    fun signatures(
        provider: String,
        flow: String,
        amount: String,
        rawText: String,
        capturedAt: Long,
    ): Set<String> {
        // Canonical form makes "12.50" and "12.5" share a scope. A non-numeric amount is kept
        // unchanged.
        val normalizedAmount = runCatching {
            BigDecimal(amount).stripTrailingZeros().toPlainString()
        }.getOrDefault(amount)
        val scope = "$provider|$flow|$normalizedAmount"
        val raw = mutableSetOf<String>()
        transactionReferences(rawText).forEach { raw.add("$provider|reference|$it") }
        orderIdentity.findAll(rawText).forEach { raw.add("order-list|${it.groupValues[1]}") }
        raw.add("$scope|minute|${paymentMinute(rawText) ?: minute(capturedAt)}")
        // Every key is stored as its lowercase SHA-256 hex digest.
        return raw.map(::sha256).toSet()
    }

    /**
     * 匹配规则：
     * 1. 有订单身份时使用订单身份和交易单号。
     * 2. 没有订单身份但存在交易单号时，用单号比对。
     * 3. 两者都缺失时使用分钟级签名。
     */
    fun matchingSignatures(
        provider: String,
        flow: String,
        amount: String,
        rawText: String,
        capturedAt: Long,
    ): Set<String> {
        val exact = signatures(provider, flow, amount, rawText, capturedAt)
        val references = transactionReferences(rawText)
        val orders = orderIdentity.findAll(rawText).map { it.groupValues[1] }.toSet()
        // With an order identity the minute key is left out, so captures of the same order made in
        // different minutes still match.
        if (orders.isNotEmpty()) {
            return buildSet {
                references.forEach { add(sha256("$provider|reference|$it")) }
                orders.forEach { add(sha256("order-list|$it")) }
            }
        }
        return if (references.isNotEmpty()) {
            references.mapTo(linkedSetOf()) { sha256("$provider|reference|$it") }
        } else {
            // With neither references nor order identities, the exact set holds only the minute
            // key.
            exact
        }
    }

    fun paymentMinute(rawText: String): String? {
        val normalized = WechatBillDetailParser
            .normalizedText(rawText.replace('\u00A0', ' '))
        if (!PAYMENT_TIME_LABEL.containsMatchIn(normalized)) return null
        // When a line starts with a minus-signed amount, the transfer label is tried before the
        // receive and arrival labels. The first label followed by a date-time wins, and an invalid
        // date there yields null without trying later labels.
        val labelled = if (
            Regex("""(?m)^\s*[-−－﹣–—]\s*[¥￥]?\s*\d+[,.]\d+""")
                .containsMatchIn(normalized)
        ) {
            listOf(
                "支付时间",
                "付款时间",
                "交易时间",
                "转账时间",
                "收款时间",
                "到账时间",
                "退款时间",
                "创建时间",
                "记账时间",
            )
        } else {
            PAYMENT_TIME_LABELS
        }.firstNotNullOfOrNull { label ->
            Regex("$label\\s*[:：]?\\s*$PAYMENT_DATE_TIME_PATTERN")
                .find(normalized)
        }
        val timestamp = if (labelled != null) {
            paymentTimestamp(labelled)
        } else {
            // An unlabelled date-time counts only when all valid matches give one distinct value.
            // Zero or several distinct values give null.
            PAYMENT_DATE_TIME
                .findAll(normalized)
                .mapNotNull(::paymentTimestamp)
                .toSet()
                .singleOrNull()
        }
        // Drops the seconds from the 14-digit yyyyMMddHHmmss string, leaving the same yyyyMMddHHmm
        // form that minute() produces.
        return timestamp?.dropLast(2)
    }

    /**
     * A missing seconds group becomes 0. The non-lenient Calendar throws on out-of-range fields
     * such as month 13 or minute 60, and runCatching turns that into null. Valid parts are
     * zero-padded to yyyyMMddHHmmss.
     */
    private fun paymentTimestamp(match: MatchResult): String? {
        val parts = (1..6).map { index ->
            match.groupValues[index].toIntOrNull() ?: 0
        }
        return runCatching {
            Calendar.getInstance().apply {
                isLenient = false
                clear()
                set(
                    parts[0],
                    parts[1] - 1,
                    parts[2],
                    parts[3],
                    parts[4],
                    parts[5],
                )
            }.timeInMillis
        }.mapCatching {
            parts.mapIndexed { index, value ->
                value.toString().padStart(if (index == 0) 4 else 2, '0')
            }.joinToString("")
        }.getOrNull()
    }

    /**
     * Text without a payment time is never historical. Otherwise the result is true only when its
     * minute differs from the capture minute.
     */
    fun isHistorical(rawText: String, capturedAt: Long): Boolean {
        val payment = paymentMinute(rawText) ?: return false
        return payment != minute(capturedAt)
    }

    /**
     * Reformats the 12-digit minute as yyyy.MM.dd HH:mm.
     */
    fun paymentTimeLabel(rawText: String): String? =
        paymentMinute(rawText)?.let { value ->
            "${value.substring(0, 4)}.${value.substring(4, 6)}.${value.substring(6, 8)} ${value.substring(8, 10)}:${value.substring(10, 12)}"
        }

    /**
     * OCR corrections and zero-width character removal run before matching. Uppercasing keeps case
     * differences from splitting duplicates.
     */
    private fun transactionReferences(rawText: String): Set<String> =
        PaymentOcrCorrections.normalize(rawText)
            .replace(Regex("[\\u200B-\\u200D\\uFEFF]"), "")
            .let { normalized ->
                TRANSACTION_REFERENCE.findAll(normalized)
            }
            .map { it.groupValues[1].replace(Regex("[-\\s]"), "").uppercase(Locale.ROOT) }
            .filter { it.length >= 10 }
            .toSet()

    /**
     * Formats in the default time zone, as the Calendar in paymentTimestamp does, so both minute
     * sources compare consistently.
     */
    private fun minute(timestamp: Long): String =
        SimpleDateFormat("yyyyMMddHHmm", Locale.CHINA).format(Date(timestamp))

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
