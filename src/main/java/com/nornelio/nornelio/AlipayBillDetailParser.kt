/*
 * Recognises Alipay bill-detail screen text and turns it into ParsedPayment values for four page
 * shapes: payment detail, refund, signed-amount transaction and debit. paymentDetail, refund,
 * signed and parse each normalise the text with WechatBillDetailParser.normalizedText, check
 * context markers, and require exactly one heading match. They then parse the amount as a
 * BigDecimal and reject zero, negative or above-999999999 values. The predicates isPaymentDetail,
 * isRefundDetail and applies also serve as the first gate inside their extractors, so those
 * extractors redo each check.
 */
package com.nornelio.nornelio

import java.math.BigDecimal

object AlipayBillDetailParser {
    private val rules = SharedPaymentPagePatterns
    /**
     * Shared patterns are recompiled with MULTILINE so ^ and $ anchor at every line of the
     * multi-line screen text.
     */
    private val paymentStatus = Regex(rules.alipayPaymentStatus.pattern, RegexOption.MULTILINE)
    private val expenseHeading = Regex(rules.alipayExpenseHeading.pattern, RegexOption.MULTILINE)
    /**
     * Matches a free line, then a dash-like sign with a two-decimal amount, then a line holding
     * only 等待确认收货. Group 1 is the top line, group 2 the sign and group 3 the amount, the same
     * group indices signed() reads from alipaySignedHeading.
     */
    private val paidAwaitingReceipt = Regex(
        """^([^\r\n]+)\r?\n\s*([\-\u2212\uFF0D\uFE63\u2013\u2014])\s*[¥￥]?\s*([0-9][0-9,]*\.[0-9]{2})[ \t]*(?:元)?\r?\n\s*等待确认收货[ \t]*$""",
        RegexOption.MULTILINE,
    )
    private val withdrawalReason = Regex("""理由\s*[:：]?\s*自动[提\u5824]现""")

    fun isPaymentDetail(rawText: String): Boolean {
        val text = WechatBillDetailParser.normalizedText(rawText)
        val hasAlipayContext = rules.alipayDetail.containsMatchIn(text) ||
            (text.contains("账单管理") && text.contains("账单分类"))
        // A page with no status match is never a payment detail, whatever other fields it has.
        val status = paymentStatus.find(text)?.value?.trim() ?: return false
        if (status == "交易成功" && !text.contains("积分抵扣") && !expenseHeading.containsMatchIn(text)) {
            return false
        }
        if (!hasAlipayContext) return false
        return text.contains("积分抵扣") || hasPaymentFields(text)
    }

    fun paymentDetail(rawText: String): ParsedPayment? {
        val text = WechatBillDetailParser.normalizedText(rawText)
        // isPaymentDetail can pass on 积分抵扣 alone, so the payment fields are required again here.
        if (!isPaymentDetail(text) || !hasPaymentFields(text)) return null
        if (!rules.paymentDate.containsMatchIn(text)) return null
        val headingMatches = paymentStatus.findAll(text)
        // Two or more status matches make the page ambiguous, and singleOrNull yields null.
        val heading = headingMatches.singleOrNull() ?: return null
        // Only the text above the status is searched for the amount heading.
        val headingArea = text.substring(0, heading.range.first)
        val amountMatches = listOf(rules.walletHeadingAmount, rules.alipayExpenseHeading)
            .asSequence()
            .flatMap { Regex(it.pattern, RegexOption.MULTILINE).findAll(headingArea) }
        // Exactly one match is required across both patterns combined; if each pattern hits once,
        // the result is two matches and null.
        val amountMatch = amountMatches.singleOrNull() ?: return null
        val sign = amountMatch.groupValues[1]
        // A plus sign in any of its three widths marks income, which this expense path rejects.
        if (sign in setOf("+", "＋", "﹢")) return null
        val amountText = amountMatch.groupValues[2]
        val amount = Regex("""[, \t]""")
            .replace(amountText, "")
            .toBigDecimalOrNull()
            ?: return null
        if (amount.signum() <= 0 || amount > BigDecimal("999999999")) return null
        // When the sign group is 支出 there is no source. Otherwise the nearest non-blank line above
        // the amount becomes the source, unless it is 支出 or matches alipayDetail.
        val sourceApp = if (sign == "支出") null else headingArea
            .substring(0, amountMatch.range.first)
            .lines()
            .lastOrNull { it.isNotBlank() }
            ?.trim()
            ?.takeIf { it != "支出" && !rules.alipayDetail.containsMatchIn(it) }
        // "12.50" becomes "12.5", and "100.00" becomes "100" rather than "1E+2".
        return ParsedPayment("支付宝", amount.stripTrailingZeros().toPlainString(), "消费", "expense", sourceApp)
    }

    private fun hasPaymentFields(text: String): Boolean {
        // Needs 付款方式 plus at least one of the two named fields.
        return text.contains("付款方式") && listOf("商品说明", "收款方全称").any(text::contains)
    }

    fun isRefundDetail(rawText: String): Boolean {
        val text = WechatBillDetailParser.normalizedText(rawText)
        return rules.alipayDetail.containsMatchIn(text) && rules.alipayRefundFields.containsMatchIn(text)
    }

    fun refund(rawText: String): ParsedPayment? {
        val text = WechatBillDetailParser.normalizedText(rawText)
        if (!isRefundDetail(text) || !rules.alipayCreatedDate.containsMatchIn(text)) return null
        val heading = Regex(rules.alipayRefundHeading.pattern, RegexOption.MULTILINE)
            .findAll(text)
            .singleOrNull() ?: return null
        // Spaces and tabs are removed as well as commas; group 1 supplies the counterpart name.
        val amount = heading.groupValues[2]
            .replace(Regex("""[, \t]"""), "")
            .toBigDecimalOrNull()
            ?: return null
        if (amount.signum() <= 0 || amount > BigDecimal("999999999")) return null
        return ParsedPayment(
            "支付宝",
            amount.stripTrailingZeros().toPlainString(),
            "退款",
            "income",
            heading.groupValues[1].trim(),
        )
    }

    fun signed(rawText: String): ParsedPayment? {
        val text = WechatBillDetailParser.normalizedText(rawText)
        val hasBillContext = text.contains("账单管理") && text.contains("账单分类")
        if (!rules.alipayDetail.containsMatchIn(text) && !hasBillContext) return null

        // singleOrNull gives null for zero or several matches, so the awaiting-receipt form is
        // used only when the signed heading is absent or ambiguous.
        val statusHeading = paidAwaitingReceipt.findAll(text).singleOrNull()
        val heading = Regex(rules.alipaySignedHeading.pattern, RegexOption.MULTILINE).findAll(text).singleOrNull()
            ?: statusHeading ?: return null
        val isIncome = heading.groupValues[2] in setOf("+", "＋", "﹢")
        // Income is accepted only with the withdrawal reason, a created date and 对方账户.
        if (isIncome) {
            if (!withdrawalReason.containsMatchIn(text) ||
                !rules.alipayCreatedDate.containsMatchIn(text) ||
                !text.contains("对方账户")
            ) return null
        } else {
            if (!rules.paymentDate.containsMatchIn(text)) return null
            // The awaiting-receipt path has its own checks: it rejects unpaid or refund-pending
            // pages.
            if (statusHeading != null) {
                if (
                    !text.contains("付款方式") ||
                    !text.contains("交易详情") ||
                    rules.unpaid.containsMatchIn(text) ||
                    text.contains("退款处理中")
                ) return null
            } else if (!rules.alipayMerchantFields.containsMatchIn(text) || !text.contains("收款方全称")) {
                return null
            }
        }
        // Only commas are stripped here, so an amount containing a space fails to parse and yields
        // null.
        val amount = heading.groupValues[3]
            .replace(",", "")
            .toBigDecimalOrNull()
            ?: return null
        if (amount.signum() <= 0 || amount > BigDecimal("999999999")) return null
        return ParsedPayment(
            "支付宝",
            amount.stripTrailingZeros().toPlainString(),
            if (isIncome) "转账收款" else "消费",
            if (isIncome) "income" else "expense",
            heading.groupValues[1].trim(),
        )
    }

    fun applies(text: String): Boolean {
        val normalized = WechatBillDetailParser.normalizedText(text)
        return rules.alipayDetail.containsMatchIn(normalized) &&
            rules.alipayDebitFields.containsMatchIn(normalized) &&
            !Regex(rules.signedAmount.pattern, RegexOption.MULTILINE).containsMatchIn(normalized)
    }

    fun parse(text: String): ParsedPayment? {
        val normalized = WechatBillDetailParser.normalizedText(text)
        if (!applies(normalized) || !rules.paymentDate.containsMatchIn(normalized) ||
            rules.alipayNonDebit.containsMatchIn(normalized)
        ) return null
        val heading = Regex(rules.alipayDebitHeading.pattern, RegexOption.MULTILINE)
            .findAll(normalized).singleOrNull() ?: return null
        // Group 2 holds the amount and group 1 the counterpart; only commas are removed.
        val amount = heading.groupValues[2].replace(",", "").toBigDecimalOrNull() ?: return null
        if (amount.signum() <= 0 || amount > BigDecimal("999999999")) return null
        return ParsedPayment(
            "支付宝",
            amount.stripTrailingZeros().toPlainString(),
            "消费",
            "expense",
            heading.groupValues[1].trim(),
        )
    }
}
