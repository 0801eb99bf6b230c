/*
 * Turns WeChat payment-notification text into expense orders using shared patterns. Each card
 * match supplies time, merchant, payment status and amount in groups 1 to 4. Cards with UI-text
 * merchants or out-of-range amounts are skipped. The identity hashes whitespace-stripped fields,
 * so OCR spacing changes do not create duplicates.
 */
package com.nornelio.nornelio

import java.math.BigDecimal
import java.security.MessageDigest

object WechatPaymentMessageParser {
    private val rules = SharedPaymentPagePatterns
    /**
     * MULTILINE lets anchors in the shared patterns match at each line.
     */
    private val heading = Regex(rules.wechatPaymentMessageHeading.pattern, RegexOption.MULTILINE)
    private val card = Regex(rules.wechatPaymentMessageCard.pattern, RegexOption.MULTILINE)

    fun isFeed(text: String): Boolean = heading.containsMatchIn(text) && "我的账单" in text && "支付服务" in text

    /**
     * Text is accepted either as the full feed or as any heading plus at least one card.
     */
    fun isList(text: String): Boolean = isFeed(text) || (heading.containsMatchIn(text) && card.containsMatchIn(text))

    internal fun orders(text: String): List<StorefrontPaymentPageParser.Order> {
        if (!isList(text)) return emptyList()
        return card.findAll(text).mapNotNull { match ->
            val merchant = match.groupValues[2].trim()
            val status = match.groupValues[3].trim()
            // Drops cards whose merchant group actually caught interface labels.
            if (rules.wechatPaymentMessageUi.containsMatchIn(merchant)) return@mapNotNull null
            // Zero, negative, unparsable or above 999999999 amounts are skipped.
            val decimal = match.groupValues[4].replace(",", "").toBigDecimalOrNull()?.takeIf {
                it.signum() > 0 && it <= BigDecimal("999999999")
            } ?: return@mapNotNull null
            val amountText = decimal.stripTrailingZeros().toPlainString()
            val collectedAt = match.groupValues[1].replace(Regex("\\s+"), "")
            val normalizedMerchant = merchant.replace(Regex("\\s+"), "")
            // Stable identity used to recognise the same message across captures.
            val identity = MessageDigest.getInstance("SHA-256")
                .digest("wechat-payment-message|$normalizedMerchant|$amountText|$collectedAt|${status.replace(Regex("\\s+"), "")}".toByteArray())
                .joinToString("") { "%02x".format(it) }
            StorefrontPaymentPageParser.Order(
                ParsedPayment("微信支付", amountText, "消费", "expense", merchant),
                "${match.value.trim()}\n支付方式 $status\n自动记账订单列表标识:$identity",
                identity
            )
        }.toList()
    }
}
