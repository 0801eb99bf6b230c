/*
 * Turns OCR text of an Alipay bill list into payment orders. orders normalizes the text and
 * requires isList, then scans each trimmed, non-empty line for a trailing signed amount. For each
 * hit it takes a title and looks for exactly one timestamp in the lines below. It builds an Order
 * keyed by a SHA-256 hex of title, direction, amount and time, so re-parsing the same row gives
 * the same key.
 */
package com.nornelio.nornelio

import java.math.BigDecimal
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object AlipayBillListParser {
    /**
     * A sign is required, exactly two decimals are required, and the match is anchored at line
     * end; group 1 is the sign and group 2 is the digits with commas.
     */
    private val amount = Regex("([+＋﹢\\-−－﹣–—])[ \\t]*[¥￥]?[ \\t]*([0-9][0-9,]*\\.[0-9]{2})[ \\t]*$")
    private val relativeDate = Regex("^(今天|昨天|前天)[ \\t]*(\\d{1,2})[:：](\\d{2})$")
    private val fullDate = Regex("^(20\\d{2})[-年/.](\\d{1,2})[-月/.](\\d{1,2})日?[ \\t]+(\\d{1,2})[:：](\\d{2})$")

    fun isList(text: String): Boolean {
        // Whitespace is removed so labels split by OCR still match.
        val compact = text.replace(Regex("\\s+"), "")
        return compact.contains("搜索交易记录") &&
            listOf("全部", "支出", "转账", "退款", "订单", "筛选").all { it in compact }
    }

    internal fun orders(rawText: String, now: Long = System.currentTimeMillis()): List<StorefrontPaymentPageParser.Order> {
        val text = PaymentOcrCorrections.normalize(rawText)
        if (!isList(text)) return emptyList()
        val lines = text.lines().map(String::trim).filter(String::isNotEmpty)
        return lines.indices.mapNotNull { index ->
            val match = amount.find(lines[index]) ?: return@mapNotNull null
            val titleFromAmount = lines[index].substring(0, match.range.first).trim()
            // If the amount stands alone, as in "+ ¥12.50", the previous line becomes the title.
            val title = (titleFromAmount.ifBlank { lines.getOrNull(index - 1).orEmpty() }).takeIf {
                it.length in 2..80 && !it.contains(Regex("[¥￥]|^(?:支出|收入|本月已省|收支分析)$|^[0-9.,]+$"))
            } ?: return@mapNotNull null
            // Stopping at the next amount line keeps a later row's time from being borrowed.
            val candidates = lines.drop(index + 1).take(4).takeWhile { !amount.containsMatchIn(it) }
            if (candidates.any { Regex("已全额退款|交易关闭|待付款|待支付").containsMatchIn(it) }) return@mapNotNull null
            val timestamps = candidates.mapNotNull { timestamp(it, now) }
            // Rows with zero or several timestamps are dropped.
            val paidAt = timestamps.singleOrNull() ?: return@mapNotNull null
            // For example, "1,234.50" becomes 1234.50, and plainAmount is "1234.5".
            val amountValue = match.groupValues[2].replace(",", "").toBigDecimalOrNull()
                ?.takeIf { it.signum() > 0 && it <= BigDecimal("999999999") }
                ?: return@mapNotNull null
            val plainAmount = amountValue.stripTrailingZeros().toPlainString()
            val income = match.groupValues[1] in setOf("+", "＋", "﹢")
            val direction = if (income) "income" else "expense"
            // Income whose title contains 退款 is categorized as 退款, other income as 收款, and every
            // minus sign as 消费.
            val categoryName = if (income) if ("退款" in title) "退款" else "收款" else "消费"
            val displayLine = match.value.trim()
            val key = MessageDigest.getInstance("SHA-256")
                .digest("alipay-bill|$title|$direction|$plainAmount|$paidAt".toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            val sourceText = buildString {
                append(title); append('\n'); append(displayLine)
                append("\n支付时间 "); append(paidAt)
                append("\n自动记账订单列表标识:"); append(key)
            }
            StorefrontPaymentPageParser.Order(
                payment = ParsedPayment("支付宝", plainAmount, categoryName, direction, title),
                rawText = sourceText,
                key = key
            )
        }
    }

    private fun timestamp(text: String, now: Long): String? {
        val calendar = Calendar.getInstance().apply { timeInMillis = now }
        relativeDate.matchEntire(text)?.let { match ->
            calendar.add(Calendar.DATE, when (match.groupValues[1]) { "昨天" -> -1; "前天" -> -2; else -> 0 })
            calendar.set(Calendar.HOUR_OF_DAY, match.groupValues[2].toInt())
            calendar.set(Calendar.MINUTE, match.groupValues[3].toInt())
        } ?: fullDate.matchEntire(text)?.let { match ->
            calendar.clear()
            calendar.set(
                match.groupValues[1].toInt(),
                match.groupValues[2].toInt() - 1,
                match.groupValues[3].toInt(),
                match.groupValues[4].toInt(),
                match.groupValues[5].toInt()
            )
        } ?: return null
        // Non-lenient mode is set after the fields, so reading timeInMillis throws on values such
        // as month 13 or hour 24, and runCatching turns that into null.
        calendar.isLenient = false
        return runCatching { calendar.timeInMillis }.map {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(calendar.time)
        }.getOrNull()
    }
}
