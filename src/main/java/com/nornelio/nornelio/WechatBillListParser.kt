/*
 * Turns the OCR text of a WeChat bill list screen into orders. After normalizing the text and
 * checking that all three list markers are present, `orders` walks the lines in order and tracks
 * the year and month from the latest month heading. Each line ending in a signed amount becomes a
 * candidate row. Its merchant comes from the same line or the line above, and its time comes from
 * the one date line just below it. A SHA-256 of the merchant, type, amount and time identifies the
 * order.
 */
package com.nornelio.nornelio

import java.math.BigDecimal
import java.security.MessageDigest
import java.util.Calendar

object WechatBillListParser {
    /**
     * Matches a sign (ASCII, full-width or dash variants) at line start or after a space, then an
     * optional yen sign and an amount with exactly two decimals ending the line; "店 -¥1,234.50"
     * gives "-" and "1,234.50".
     */
    private val amount = Regex("(?:^|[ \\t])([+＋﹢\\-−－﹣–—])[ \\t]*[¥￥]?[ \\t]*([0-9][0-9,]*\\.[0-9]{2})[ \\t]*$")
    /**
     * Must match a whole line: month, day, hour and minute, with any text after whitespace
     * ignored.
     */
    private val date = Regex("^(\\d{1,2})月(\\d{1,2})日[ \\t]*(\\d{1,2})[:：](\\d{2})(?:[ \\t]+.*)?$")
    private val month = Regex("(20\\d{2})年(\\d{1,2})月")

    fun isList(text: String): Boolean = listOf("全部账单", "查找交易", "收支统计").all(text::contains)

    internal fun orders(rawText: String): List<StorefrontPaymentPageParser.Order> {
        val source = PaymentOcrCorrections.normalize(rawText)
        if (!isList(source)) return emptyList()
        val lines = source.lines().map(String::trim).filter(String::isNotEmpty)
        // A list with no month heading yields no orders, since rows could not be dated.
        val firstMonth = month.find(source) ?: return emptyList()
        var year = firstMonth.groupValues[1].toInt()
        var activeMonth = firstMonth.groupValues[2].toInt()
        return lines.indices.mapNotNull { index ->
            // Month headings switch the year and month used for the following rows.
            month.find(lines[index])?.let {
                year = it.groupValues[1].toInt()
                activeMonth = it.groupValues[2].toInt()
            }
            val match = amount.find(lines[index]) ?: return@mapNotNull null
            // Lines naming both expense and income are summaries, not orders.
            if (lines[index].contains("支出") && lines[index].contains("收入")) return@mapNotNull null
            // When the amount stands alone, the merchant is taken from the line above.
            val prefix = lines[index].substring(0, match.range.first).trim()
                .ifEmpty {
                    val previous = lines.getOrNull(index - 1)
                    previous?.takeUnless { prior ->
                        date.matches(prior) ||
                            amount.containsMatchIn(prior) ||
                            month.containsMatchIn(prior) ||
                            listOf("账单", "全部账单", "查找交易", "收支统计", "随行付").any(prior::contains)
                    }.orEmpty()
                }
            // Rejects prefixes that look like prices, times or bare numbers.
            if (prefix.isBlank() || prefix.length > 80 || prefix.contains(Regex("[¥￥]|[:：]|^\\d+$"))) return@mapNotNull null
            // Looks at up to five following lines, stopping before the next amount or month
            // heading so a row never borrows the next order's date.
            val rows = lines.drop(index + 1).take(5).takeWhile { !amount.containsMatchIn(it) && !month.containsMatchIn(it) }
            val income = match.groupValues[1] in setOf("+", "＋", "﹢")
            if (!income && (listOf(lines[index]) + rows).any { it.contains("已全额退款") }) return@mapNotNull null
            // Zero or several date lines make the row ambiguous, so it is dropped.
            val time = rows.mapNotNull { date.matchEntire(it) }.singleOrNull() ?: return@mapNotNull null
            val timeParts = (1..4).map { time.groupValues[it].toInt() }
            // Under heading 2024年3月, a row dated 2月 is dropped rather than given the wrong year.
            if (timeParts[0] != activeMonth) return@mapNotNull null
            val occurredAt = runCatching {
                Calendar.getInstance().apply {
                    // Non-lenient, so 2月30日 throws when `timeInMillis` is read, and `runCatching`
                    // turns that into a skipped row.
                    isLenient = false
                    clear()
                    set(year, timeParts[0] - 1, timeParts[1], timeParts[2], timeParts[3])
                }.timeInMillis
            }.getOrNull() ?: return@mapNotNull null
            val decimal = match.groupValues[2].replace(",", "").toBigDecimalOrNull()?.takeIf {
                it.signum() > 0 && it <= BigDecimal("999999999")
            } ?: return@mapNotNull null
            // "1,200.00" becomes "1200" and "12.50" becomes "12.5", keeping the identity
            // independent of formatting.
            val amountText = decimal.stripTrailingZeros().toPlainString()
            val type = if (income) "income" else "expense"
            val displayTime = "$year-${timeParts[0].toString().padStart(2, '0')}-${timeParts[1].toString().padStart(2, '0')} " +
                "${timeParts[2].toString().padStart(2, '0')}:${timeParts[3].toString().padStart(2, '0')}"
            // Stable identity used to recognise the same order across captures.
            val identity = MessageDigest.getInstance("SHA-256")
                .digest("wechat-bill|$prefix|$type|$amountText|$displayTime".toByteArray())
                .joinToString("") { "%02x".format(it) }
            // Income whose merchant mentions a refund is filed as a refund; all outflows are
            // consumption.
            val category = when {
                income && "退款" in prefix -> "退款"
                income -> "收款"
                else -> "消费"
            }
            StorefrontPaymentPageParser.Order(
                ParsedPayment("微信支付", amountText, category, type, prefix),
                "$prefix\n${match.value.trim()}\n支付时间 $displayTime\n自动记账订单列表标识:$identity",
                identity
            )
        }
    }
}
