/*
 * Turns OCR text of bill-detail pages into a ParsedPayment with source "微信支付", or null when the
 * page is not accepted. Each entry point first runs normalizedText, so the patterns below match
 * corrected text with its spacing collapsed. parse tries the narrow received-transfer layout
 * through receiptSuccess first. It then falls back to the general detail layout, which needs
 * isDetail, a payment minute, one heading amount above the first field label, and a matching
 * income or expense marker. Both paths reject amounts that are not positive or are above
 * 999999999.
 */
package com.nornelio.nornelio

import java.math.BigDecimal

object WechatBillDetailParser {
    /**
     * Recompiled with MULTILINE so ^ and $ anchor at each line; parse reads group 1 as the sign
     * and group 2 as the digits.
     */
    private val headingAmount =
        Regex(SharedPaymentPagePatterns.walletHeadingAmount.pattern, RegexOption.MULTILINE)
    private val timeLabel = SharedPaymentPagePatterns.walletTime
    private val referenceLabel = SharedPaymentPagePatterns.walletReference
    private val fieldLabel =
        Regex(SharedPaymentPagePatterns.walletDetailField.pattern, RegexOption.MULTILINE)
    private val counterpartyPrefix = SharedPaymentPagePatterns.counterpartyPrefix
    /**
     * The heading accepts 已 or 己, then a ¥ or ￥ on the next line or later, then an amount with
     * optional commas and up to two decimals. For example, "你已收款，资金已存入零钱\n¥\n1,250.50" captures
     * "1,250.50".
     */
    private val receiptHeading = Regex(
        "^[ \\t]*你[已己]收款[，,]?[ \\t]*资金[已己]存入零钱[ \\t]*(?:\\r?\\n[ \\t]*)+[¥￥][ \\t]*(?:\\r?\\n[ \\t]*)*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)[ \\t]*(?:元)?[ \\t]*(?=\\r?\\n|$)",
        RegexOption.MULTILINE,
    )

    /** Applies the OCR corrections, then collapses the spacing matched by `alipayOcrSpacing`. */
    fun normalizedText(rawText: String): String =
        SharedPaymentPagePatterns.alipayOcrSpacing.replace(
            PaymentOcrCorrections.normalize(rawText),
            "$1",
        )

    // A received-transfer page: exactly one "你已收款，资金已存入零钱" heading with its
    // amount, followed directly by the "零钱余额" section, plus both time labels,
    // a "账单详情" line and a readable payment minute.
    fun receiptSuccess(rawText: String): ParsedPayment? {
        val text = normalizedText(rawText)
        // Two matching headings also give null, so a page with more than one receipt amount is
        // dropped.
        val receipt = receiptHeading.findAll(text).singleOrNull() ?: return null
        val section = Regex("^[ \\t]*零钱余额(?:[ \\t]|$)", RegexOption.MULTILINE)
            .find(text, startIndex = receipt.range.last + 1) ?: return null
        // Any non-blank text between the amount and "零钱余额" rejects the page.
        val between = text.substring(receipt.range.last + 1, section.range.first)
        if (between.isNotBlank() ||
            listOf("转账时间", "收款时间").any { it !in text } ||
            text.lines().none { it.trim() == "账单详情" } ||
            PaymentDuplicateDetector.paymentMinute(text) == null
        ) return null

        // "1,250.50" becomes "1250.50", and this stripped string is what the result stores.
        val amountText = receipt.groupValues[1].replace(",", "")
        val amount = amountText.toBigDecimalOrNull() ?: return null
        if (amount.signum() <= 0 || amount > BigDecimal("999999999")) return null
        return ParsedPayment("微信支付", amountText, "转账收款", "income", null)
    }

    /** True when the page has a time or wallet context, a reference label and a status or merchant field. */
    fun isDetail(text: String): Boolean {
        // All whitespace is removed so that labels split by OCR spacing still match.
        val compact = normalizedText(text).replace(Regex("\\s+"), "")
        return (timeLabel.containsMatchIn(compact) ||
            SharedPaymentPagePatterns.walletContext.containsMatchIn(compact)) &&
            referenceLabel.containsMatchIn(compact) &&
            listOf("当前状态", "退款状态", "付款商家").any { it in compact }
    }

    fun parse(rawText: String): ParsedPayment? {
        receiptSuccess(rawText)?.let { return it }
        val text = normalizedText(rawText)
        val compact = text.replace(Regex("\\s+"), "")
        // Any failure, cancelled or pending status anywhere on the page rejects it before the
        // other checks run.
        if (listOf(
                "支付失败", "付款失败", "转账失败", "交易失败", "已取消", "交易关闭",
                "未支付", "待支付", "等待付款", "待收款", "待确认收款", "退款处理中",
            ).any { it in compact }
        ) return null
        if (!(isDetail(text) && PaymentDuplicateDetector.paymentMinute(text) != null)) return null

        // The heading amount is searched only above the first field label, or in the whole text if
        // no label is found.
        val fieldsStart = fieldLabel.find(text)?.range?.first ?: text.length
        val title = headingAmount.findAll(text.substring(0, fieldsStart)).singleOrNull() ?: return null
        val before = text.substring(0, title.range.first)
        if (before.lines().map(String::trim).any { fieldLabel.containsMatchIn(it) }) return null

        // A sign group that is empty or "一" needs extra evidence: a merchant-debit match, a
        // payment date, "支付方式", and "商户全称" or "收单机构".
        if (title.groupValues[1] in listOf("", "一") &&
            (!SharedPaymentPagePatterns.walletMerchantDebit.containsMatchIn(text) ||
                !SharedPaymentPagePatterns.paymentDate.containsMatchIn(text) ||
                "支付方式" !in text ||
                listOf("商户全称", "收单机构").none { it in text })
        ) return null

        // Commas, spaces and tabs are stripped, so "1, 234.00" becomes "1234.00".
        val amount = title.groupValues[2].replace(Regex("[, \\t]"), "")
        val decimal = amount.toBigDecimalOrNull() ?: return null
        if (decimal.signum() <= 0 || decimal > BigDecimal("999999999")) return null
        // Only the three plus-sign forms mark income; every other sign is treated as expense.
        val income = title.groupValues[1] in listOf("+", "＋", "﹢")
        // The counterparty is read from the lines above the heading amount, skipping
        // navigation labels and clock-like lines.
        val counterparty = before.lines().map(String::trim).filter { it.isNotEmpty() }
            .filterNot { it in setOf("×", "X", "x", "返回", "关闭", "全部账单", "账单详情", "交易详情") || it.matches(Regex("^[0-9]{1,2}[:：][0-9]{2}.*$")) }
            .let { lines -> lines.indexOfFirst { counterpartyPrefix.containsMatchIn(it) }.takeIf { it >= 0 }?.let { lines.drop(it).joinToString("") } ?: lines.lastOrNull() ?: "" }
        // The counterparty joins, without separators, all lines from the first one matching
        // counterpartyPrefix; failing that, it is the last kept line, or "" if none remain.
        val refund = income && ("退款" in counterparty || "退款状态已退款" in compact)
        val counterpartyTransfer = income &&
            counterparty.startsWith("商家转账") &&
            "付款商家" in compact &&
            "收款方式" in compact &&
            "付款单号" in compact
        // Income needs a refund, a merchant transfer or the walletIncome pattern; expense needs
        // walletExpense.
        val allowed = if (income) refund || counterpartyTransfer ||
            SharedPaymentPagePatterns.walletIncome.containsMatchIn(compact)
        else SharedPaymentPagePatterns.walletExpense.containsMatchIn(compact)
        if (!allowed) return null
        // The order matters: a refund wins even when the counterparty starts with "转账".
        val category = when {
            refund -> "退款"
            counterparty.startsWith("微信红包") -> "红包"
            counterparty.startsWith("转账") || counterparty.startsWith("商家转账") ->
                if (income) "转账收款" else "转账"
            else -> if (income) "收款" else "消费"
        }
        // The prefix is removed and the rest kept only if it is 1 to 80 characters; refunds never
        // carry a merchant.
        val merchant = if (!refund) counterpartyPrefix.replace(counterparty, "")
            .trim()
            .takeIf { it.isNotEmpty() && it.length <= 80 }
            else null
        return ParsedPayment("微信支付", amount, category, if (income) "income" else "expense", merchant)
    }
}
