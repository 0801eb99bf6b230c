/*
 * Recognizes bank-app payment detail screens in OCR text and turns a single outgoing consumption
 * into a ParsedPayment. parse normalizes the text and uses applies to require a bank provider for
 * the package and one of three page layouts: debit detail, card detail, or generic bank detail. It
 * then rejects pending pages and pages with no readable time, sends debit pages to
 * debitConsumption, and handles the rest by extracting one signed amount. Every pattern comes from
 * the shared rules object, amounts must lie above zero and at most 999999999, and results carry
 * the amount with trailing zeros stripped.
 */
package com.nornelio.nornelio

import java.math.BigDecimal

object BankCardBillDetailParser {
    private val rules = SharedPaymentPagePatterns

    fun normalizedText(text: String): String {
        // En dash, em dash and the minus sign become an ASCII hyphen, so the shared amount
        // patterns only need to handle one kind of dash.
        return PaymentOcrCorrections.normalize(text).replace(Regex("[–—−]"), "-")
    }

    fun applies(packageName: String?, text: String): Boolean {
        val normalized = normalizedText(text)
        // A null package name returns false. Only providers whose name contains 银行 qualify.
        if (PaymentTextParser.providerFor(packageName ?: return false)?.contains("银行") != true) return false
        if (isDebitDetail(normalized)) return true
        if (isCardDetail(normalized)) return true
        // Generic fallback: both bank patterns must match, and all three field labels must be
        // present.
        return rules.bankDetail.containsMatchIn(normalized) &&
            rules.bankSummary.containsMatchIn(normalized) &&
            listOf("对方户名", "对方账户", "交易卡号").all(normalized::contains)
    }

    /**
     * Only MULTILINE is applied, so ^ and $ match at each line. Any other options on the shared
     * pattern are not carried over.
     */
    private fun Regex.multiline(): Regex = Regex(pattern, RegexOption.MULTILINE)

    fun isDebitDetail(text: String): Boolean {
        // All three labels are required before either layout is tested.
        if (!listOf("对方账户", "交易时间", "交易类型").all(text::contains)) return false
        return (rules.bankDebitNotice.multiline().containsMatchIn(text) && text.contains("动账类型")) ||
            (
                rules.bankDebitDetail.multiline().containsMatchIn(text) &&
                    listOf("支出金额", "记账时间", "交易后余额").all(text::contains)
                )
    }

    private fun debitConsumption(packageName: String, text: String): ParsedPayment? {
        // Exactly one payment date is required. A screen showing several records would make the
        // amount ambiguous.
        if (rules.paymentDate.findAll(text).count() != 1) return null
        val noticeStyle = rules.bankDebitNotice.multiline().containsMatchIn(text)
        val amountRule = if (noticeStyle) rules.bankDebitNotice else rules.bankDebitDetail
        if (amountRule.multiline().findAll(text).count() != 1) return null
        // singleOrNull rejects both zero matches and several matches of the heading.
        val amountLine = (if (noticeStyle) rules.bankDebitNoticeHeading else rules.bankDebitDetailHeading)
            .multiline().findAll(text).singleOrNull() ?: return null
        val amount = amountValue(amountLine) ?: return null
        // For example, "0.00" and "1000000000" are both rejected, while "999999999" passes.
        if (amount <= BigDecimal.ZERO || amount > BigDecimal("999999999")) return null
        if (noticeStyle) {
            // The notice must repeat the same amount in its detail line
            val detailAmount = rules.bankDebitAmount.multiline().findAll(text).singleOrNull()
                ?: return null
            if (!rules.bankDebitDirection.multiline().containsMatchIn(text)) return null
            val confirmedAmount = amountValue(detailAmount)
            // compareTo ignores scale, so 12.5 and 12.50 count as equal.
            if (confirmedAmount == null || confirmedAmount.compareTo(amount) != 0) return null
        }

        // The merchant must contain a CJK ideograph and must not start with a field label, which
        // would mean the capture picked up a label instead of a name.
        val merchant = rules.bankDebitMerchant.multiline().find(text)?.groupValues
            ?.get(1)?.trim()
            ?.takeIf { it.contains(Regex("[\u4e00-\u9fa5]")) }
            ?.takeUnless { Regex("^(?:名称|账号|交易|记账|附言)").containsMatchIn(it) }
            ?: return null
        val provider = PaymentTextParser.providerFor(packageName) ?: return null
        // For example, 12.50 becomes "12.5" and 100.00 becomes "100", not "1E+2".
        val normalizedAmount = amount.stripTrailingZeros().toPlainString()
        return ParsedPayment(
            provider = provider,
            amount = normalizedAmount,
            kind = "消费",
            flow = "expense",
            merchant = merchant,
        )
    }

    private fun amountValue(result: MatchResult): BigDecimal? {
        // Commas, spaces and tabs are removed, so "1, 234.50" parses as 1234.50.
        val value = result.groupValues[1].replace(Regex("[, \\t]"), "")
        return value.toBigDecimalOrNull()
    }

    private fun isCardDetail(text: String): Boolean =
        rules.bankCardDetail.containsMatchIn(text) &&
            rules.bankCardSummary.containsMatchIn(text) &&
            listOf("交易卡号", "交易场所", "交易金额", "记账金额", "记账币种").all(text::contains)

    private fun cardMerchant(text: String): String? {
        val after = rules.bankCardMerchantAfter.multiline().find(text)?.groupValues?.get(1)?.trim()
        val before = rules.bankCardMerchantBefore.multiline().find(text)?.groupValues?.get(1)?.trim()
        // The after-style capture is preferred. A candidate is skipped if it lacks CJK text,
        // contains a card field label, or begins with a parenthesis.
        return listOfNotNull(after, before)
            .firstOrNull { it.contains(Regex("[\u4e00-\u9fa5]")) && !it.contains(rules.bankCardField) && !it.startsWith("（") && !it.startsWith("(") }
    }

    fun parse(packageName: String, rawText: String): ParsedPayment? {
        val normalized = normalizedText(rawText)
        // Computed before applies because it also selects the time rule and merchant source below.
        val wechatCard = isCardDetail(normalized)
        if (!applies(packageName, normalized)) return null
        if (rules.bankPending.containsMatchIn(normalized)) return null
        val timeRule = if (wechatCard) rules.bankCardTime else rules.paymentDate
        if (!timeRule.containsMatchIn(normalized)) return null
        // The minute value is discarded; the page only has to yield one.
        PaymentDuplicateDetector.paymentMinute(normalized) ?: return null
        if (isDebitDetail(normalized)) return debitConsumption(packageName, normalized)
        // On card pages only amounts before the transaction time and balance count
        val consumptionOnly = rules.signedAmount
            .multiline()
            .findAll(normalized)
            .filter {
                // On card pages, a match counts only if it starts before 交易时间 and, when 余额 is
                // present, before 余额.
                !wechatCard ||
                    (
                        it.range.first < normalized.indexOf("交易时间") &&
                            (normalized.indexOf("余额") < 0 || it.range.first < normalized.indexOf("余额"))
                        )
            }
            .singleOrNull() ?: return null
        // A plus sign of any width marks income, which this parser does not record.
        if (consumptionOnly.groupValues[1] in setOf("+", "＋", "﹢")) return null
        // If 交易时间 is absent, indexOf gives -1 and every match is rejected.
        if (consumptionOnly.range.first >= normalized.indexOf("交易时间")) return null
        val consumptionValue = consumptionOnly.groupValues[2]
        // Only commas are removed here, unlike amountValue.
        val amount = consumptionValue.replace(",", "").toBigDecimalOrNull() ?: return null
        val merchant = if (wechatCard) {
            cardMerchant(normalized)
        } else {
            rules.bankMerchant.multiline().find(normalized)?.groupValues?.get(1)?.trim()
        } ?: return null
        // A merchant containing 对方账户 means the capture ran into the next label.
        if (amount <= BigDecimal.ZERO || amount > BigDecimal("999999999") || merchant.isEmpty() || merchant.contains("对方账户")) {
            return null
        }
        if (wechatCard) {
            // Both listed card amounts must equal the signed amount
            val cardAmounts = rules.bankCardAmounts.findAll(normalized)
                .map { it.groupValues[1].replace(",", "").toBigDecimalOrNull() }
                .toList()
            // Exactly two card amounts must be found. For example, 交易金额 25.00 and 记账金额 25.00 both
            // match a signed amount of 25.
            if (!normalized.contains("人民币") || cardAmounts.size != 2 || cardAmounts.any { it == null || it.compareTo(amount) != 0 }) {
                return null
            }
        }
        val provider = PaymentTextParser.providerFor(packageName) ?: return null
        val normalizedAmount = amount.stripTrailingZeros().toPlainString()
        return ParsedPayment(
            provider = provider,
            amount = normalizedAmount,
            kind = "消费",
            flow = "expense",
            merchant = merchant,
        )
    }
}
