/*
 * Detects order totals that OCR read without their decimal point, or with the currency sign read
 * as a multiplication letter. A second reading is used to restore the amount only when exactly one
 * suspect amount exists and the reread digits match it exactly. Otherwise every suspect amount is
 * replaced with a placeholder.
 */
package com.nornelio.nornelio

import java.math.BigDecimal

object PaymentOcrAmountRecovery {
    private val summary = """(?:合计(?:金额|实付)?|总计(?:金额)?)"""
    /**
     * The captured digits must start with 0 and have no decimal part, for example "¥012".
     */
    private val missingDecimal = Regex("""$summary\s*[:：]?\s*[¥￥]\s*(0[0-9]+)(?![0-9.,%％])""")
    private val decimalTotal = Regex("""$summary\s*[:：]?\s*[¥￥]?\s*([0-9]+\.[0-9]{2})(?![0-9.%％])""")
    /**
     * A colon is required here, followed by ×, x or X and at least two digits with no decimal
     * point.
     */
    private val malformedPaid = Regex("""实付(?:款|金额)?\s*[:：]\s*[×xX]\s*([0-9]{2,})(?![0-9.,%％])""")
    private val decimalPaid = Regex("""实付(?:款|金额)?\s*[:：]?\s*[¥￥]?\s*([0-9]+\.[0-9]{2})(?![0-9.%％])""")

    /**
     * Because && binds tighter than ||, this has two alternatives. One is order context plus the
     * whitespace-free paid label plus a total without decimals. The other is order context or a
     * list heading plus a malformed paid line.
     */
    fun needsRecovery(text: String): Boolean =
        SharedPaymentPagePatterns.orderContext.containsMatchIn(text) &&
            text.replace(Regex("\\s+"), "").contains("实付款") &&
            missingDecimal.containsMatchIn(text) ||
            (SharedPaymentPagePatterns.orderContext.containsMatchIn(text) ||
                SharedPaymentPagePatterns.orderListHeading.containsMatchIn(text)) &&
            malformedPaid.containsMatchIn(text)

    fun hasAmbiguousTotal(text: String): Boolean = missingDecimal.containsMatchIn(text) || malformedPaid.containsMatchIn(text)

    fun correctedLine(original: String, reread: String?): String {
        val matches = (missingDecimal.findAll(original) + malformedPaid.findAll(original))
            .sortedBy { it.range.first }
            .toList()
        // With zero or several suspect amounts this is null, so the code goes straight to masking.
        val match = matches.singleOrNull()?.groups?.get(1)
        val pattern = if (malformedPaid.containsMatchIn(original)) decimalPaid else decimalTotal
        val replacement = reread
            ?.let { pattern.findAll(it).map { result -> result.groupValues[1] }.toSet().singleOrNull() }
            ?.takeIf { it.replace(".", "") == match?.value && it.toBigDecimal().signum() > 0 }
        if (replacement != null && match != null) {
            val total = matches.single()
            // Text between the label and the digits is kept, and a trailing ×, x or X becomes ¥.
            // For example, "实付款：x 1234" with reread "12.34" becomes "实付款：¥12.34".
            val prefix = original.substring(total.range.first, match.range.first)
                .replace(Regex("[×xX]\\s*$"), "¥")
            return original.replaceRange(total.range, prefix + replacement)
        }
        // Mask every unresolved amount, working from the end so earlier ranges stay valid.
        return matches.asReversed()
            .fold(original) { text, result ->
                text.replaceRange(result.groups[1]!!.range, "[金额待核对]")
            }
    }
}
