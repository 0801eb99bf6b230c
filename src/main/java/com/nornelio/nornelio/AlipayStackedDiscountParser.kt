package com.nornelio.nornelio

import java.math.BigDecimal

// Parses Alipay bills where several discounts stack on one payment. The paid amount is recorded
// together with the total of the discounts.
internal object AlipayStackedDiscountParser {
    private val label = Regex("""^(碰(?:一下|一碰)(?:商家)?(?:优\s*惠|立减)|到店支付红包|红包抵扣|(?:商家|支付|平台)?优\s*惠(?:金额|券)?|立减|满减|减免)\s*[:：]?\s*(.*)$""")
    private data class DiscountRow(val label: String, val amount: BigDecimal?)
    private val rowAmount = Regex("""^[-−－﹣]?\s*[¥￥]?\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)(?:\s*元)?\s*(?:晒一晒)?\s*[>›》]?\s*$""")
    private val orderAmount = Regex("""(?:订单金额|商品金额|原始金额)\s*[:：]?\s*[¥￥]?\s*([0-9][0-9,]*\.[0-9]{2})(?![0-9.])""")
    private val merchantAmount = Regex("""^(.{2,80}?)\s*[¥￥]\s*([0-9][0-9,]*\.[0-9]{2})\s*$""")
    private val status = Regex(SharedPaymentPagePatterns.alipayPaymentStatus.pattern, RegexOption.MULTILINE)
    private val headingAmount = Regex(SharedPaymentPagePatterns.walletHeadingAmount.pattern, RegexOption.MULTILINE)
    private val successAmount = Regex(SharedPaymentPagePatterns.paymentSuccessHeading.pattern, RegexOption.MULTILINE)
    private val finalAmount = Regex("""(?:实付金额|实际付款|实际支付|实付)\s*[:：]?\s*[¥￥]?\s*([0-9][0-9,]*\.[0-9]{2})(?![0-9.])""")

    private fun rows(text: String): List<DiscountRow> {
        // Join `优 惠` split by whitespace, then read each discount label with its amount, taken from
        // the same line or, when that is blank, from the next line.
        val lines = text.replace(Regex("""优\s*惠"""), "优惠").lines().map(String::trim).filter(String::isNotEmpty)
        return lines.mapIndexedNotNull { index, line ->
            label.matchEntire(line)?.let {
                // Blank lines were dropped, so the fallback amount comes from the next non-empty
                // line.
                DiscountRow(
                    it.groupValues[1].replace(Regex("""\s+"""), ""),
                    (it.groupValues[2].ifBlank { lines.getOrNull(index + 1).orEmpty() }).let(rowAmount::matchEntire)
                        ?.groupValues?.get(1)?.let { amount -> decimal(amount) }
                )
            }
        }.distinct()
    }

    fun applies(text: String): Boolean {
        val rows = rows(text)
        val firstStatus = status.find(text)
        // Heading amounts count only above the first status line. With no status line this is
        // empty.
        val before = firstStatus?.let { text.substring(0, it.range.first) }.orEmpty()
        // A zero amount in the heading, the success heading or the paid row.
        val zeroPaidMarker = headingAmount.findAll(before).any { decimal(it.groupValues[2].replace(Regex("[, \\t]"), ""))?.signum() == 0 } ||
            successAmount.findAll(text).any { decimal(it.groupValues[1])?.signum() == 0 } ||
            finalAmount.findAll(text).any { decimal(it.groupValues[1])?.signum() == 0 }
        // Two or more rows, or one 到店支付红包 row, qualify alone. A single other row also needs a zero
        // paid amount.
        return when {
            rows.size > 1 -> true
            rows.any { it.label == "到店支付红包" } -> true
            rows.isEmpty() -> false
            else -> zeroPaidMarker
        }
    }

    fun parse(text: String, candidateAmount: String?): ParsedPayment? {
        if (SharedPaymentPagePatterns.unpaid.containsMatchIn(text) || Regex("""(?m)^[ \t]*(?:退款(?:成功|到账|已到账|完成|方式)|转账(?:成功|完成)|收款成功)""").containsMatchIn(text)) return null
        // Exactly one payment status line is required.
        val livePayment = status.findAll(text).singleOrNull() ?: return null
        val rows = rows(text)
        // Every discount row needs a positive amount and a label of its own.
        if (rows.isEmpty() || rows.any { (it.amount ?: return null) <= BigDecimal.ZERO } || rows.map(DiscountRow::label).distinct().size != rows.size) return null
        // Every amount is non-null here, because any null amount already made `parse` return null.
        val discount = rows.fold(BigDecimal.ZERO) { total, row -> total + row.amount!! }
        val liveHeader = text.substring(0, livePayment.range.first)
        // A heading amount with a plus sign is rejected.
        val resultHeading = headingAmount.findAll(liveHeader).singleOrNull()
        if (resultHeading?.groupValues?.get(1) in setOf("+", "＋", "﹢")) return null
        val walletResultPayment = resultHeading?.groupValues?.get(2)?.let { decimal(it.replace(Regex("[, \\t]"), "")) }
        // Merchant rows are read only above the first discount label line.
        val merchant = text.lines().takeWhile { label.matchEntire(it.trim()) == null }.mapNotNull { merchantAmount.matchEntire(it.trim()) }.mapNotNull {
            PaymentTextParser.cleanMerchant(it.groupValues[1])?.let { name -> name to decimal(it.groupValues[2]) }
        }
        // Order amount: the explicit order row, else the first merchant row, else the candidate.
        val declaredOrder = orderAmount.find(text)?.groupValues?.get(1)?.let { decimal(it) }
        val declared = declaredOrder ?: merchant.firstOrNull()?.second ?: candidateAmount?.let { decimal(it) }
        // Paid amount: the explicit paid row, else the heading amount, else the success heading.
        val paidAmount = finalAmount.find(text)?.groupValues?.get(1)?.let { decimal(it) }
            ?: walletResultPayment
            ?: successAmount.find(text)?.groupValues?.get(1)?.let { decimal(it) }
            ?: return null
        // The order amount minus the discounts must equal the paid amount.
        if (declared == null || declared < discount || (declared - discount).compareTo(paidAmount) != 0) return null

        // Walk upward from the heading amount, skipping navigation lines.
        val walletMerchant = resultHeading?.let { match -> liveHeader.substring(0, match.range.first).lines().asReversed().firstNotNullOfOrNull {
            it.trim().takeIf { line -> line !in setOf("账单详情", "全部账单", "返回") }?.let(PaymentTextParser::cleanMerchant)
        } }
        return ParsedPayment(
            "支付宝",
            paidAmount.setScale(2).toPlainString(),
            "消费",
            "expense",
            // The nearest usable line above the heading amount, then the other merchant sources.
            walletMerchant ?: PaymentTextParser.paymentSuccessMerchant(text)
                ?: merchant.firstOrNull()?.first ?: PaymentTextParser.merchantFrom(text.lines()) ?: return null,
            // Total of the stacked discounts.
            discount.setScale(2).toPlainString()
        )
    }

    /**
     * Commas are dropped ("1,234.50" gives 1234.50). Negative values and values above 999999999
     * give null.
     */
    private fun decimal(value: String): BigDecimal? = value.replace(",", "").toBigDecimalOrNull()
        ?.takeIf { it >= BigDecimal.ZERO && it <= BigDecimal("999999999") }
}
