/*
 * Cleans up the line order of payment-screen OCR and accessibility text using on-screen geometry.
 * `paymentLines` returns the OCR lines unchanged unless one of two cases applies. For a WeChat
 * payment feed, `wechatMessageLines` drops stray marks beside badges. For an Alipay bill list, it
 * removes one-character gutter marks and strips gutter prefixes left of the time-stamp column. In
 * both cases the kept observations are regrouped by `PaymentOcrGeometry.observations`.
 * `accessibilityRows` rebuilds rows from positioned accessibility lines for certain order and bill
 * pages. `sameRow` is the shared row test.
 */
package com.nornelio.nornelio

import kotlin.math.abs

internal object PaymentOcrReadingOrder {
    fun paymentLines(packageName: String, result: PaymentOcrResult): List<String> {
        // Lines are only rebuilt when geometry was used and no amount recovery took place;
        // otherwise the OCR order stands.
        if (!result.usedGeometry || result.amountRecovery != null) return result.lines
        if (
            packageName == "com.tencent.mm" &&
            WechatPaymentMessageParser.isFeed(result.lines.joinToString("\n"))
        ) return wechatMessageLines(result)
        if (
            packageName != "com.eg.android.AlipayGphone" ||
            !AlipayBillListParser.isList(result.lines.joinToString("\n"))
        ) return result.lines
        // Matches a line that holds only a relative day or a full date, followed by a time, such
        // as "昨天 12:30".
        val dateTimePrefix = Regex("""^(?:(?:今天|昨天|前天)[ \t]*|20\d{2}[-年/.]\d{1,2}[-月/.]\d{1,2}日?[ \t]+)\d{1,2}[:：]\d{2}$""")
        val timeLines = result.observations.filter { dateTimePrefix.matches(it.text.trim()) }
        // Left edge of the time stamps marks where the entry text column starts.
        val sideColumn = timeLines.minOfOrNull { it.left } ?: return result.lines
        // A signed amount at the end of a line, with an optional yuan sign and two decimals, such
        // as "-¥1,234.56".
        val amountText = Regex("""[+＋﹢\-−－﹣–—][ \t]*[¥￥]?[ \t]*[0-9][0-9,]*\.\d{2}[ \t]*$""")
        // A single character counts as a gutter mark when it ends at least a quarter of its height
        // left of the column and a time stamp lies below it. It must also share a row with a
        // non-amount label of two or more characters that has an amount to its right.
        fun isGutterAttribution(side: PaymentOcrObservation): Boolean {
            val sideHeight = (side.bottom - side.top).coerceAtLeast(1)
            if (
                side.text.trim().length != 1 ||
                side.right + sideHeight / 4 >= sideColumn ||
                timeLines.none { it.top > side.top }
            ) return false
            return result.observations.any { label ->
                label.left >= sideColumn - sideHeight / 2 &&
                    label.text.trim().length >= 2 &&
                    !amountText.matches(label.text.trim()) &&
                    sameRow(side, label) && result.observations.any { amount ->
                        amountText.containsMatchIn(amount.text) &&
                            amount.left >= label.left && sameRow(label, amount)
                    }
            }
        }
        val withoutGutterAttribution = result.observations.filterNot(::isGutterAttribution)
        fun stripGutterPrefix(observation: PaymentOcrObservation): PaymentOcrObservation {
            val height = (observation.bottom - observation.top).coerceAtLeast(1)
            // The prefix is one non-space character followed by whitespace and more text.
            val prefix = Regex("^\\S[ \\t]+(?=\\S)").find(observation.text.trim()) ?: return observation
            // Only text that starts more than one height left of the column, reaches into it, and
            // lies above some time stamp is a candidate.
            if (
                observation.left + height >= sideColumn ||
                observation.right <= sideColumn || timeLines.none { it.top > observation.top }
            ) return observation
            val hasRightAmount = result.observations.any { amount ->
                amount.left >= sideColumn && sameRow(observation, amount) &&
                    amountText.containsMatchIn(amount.text)
            }
            if (!hasRightAmount) return observation
            // The prefix range was found in the trimmed text, so it is removed from the trimmed
            // text; moving left to the column keeps the entry aligned with its neighbours.
            return observation.copy(
                text = observation.text.trim().removeRange(prefix.range),
                left = sideColumn,
            )
        }
        val repaired = withoutGutterAttribution.map(::stripGutterPrefix)
        return if (repaired == result.observations) result.lines else
            PaymentOcrGeometry.observations(repaired)
    }

    // Drops short marks that sit in front of a taller badge on the same row, above a payment method line.
    private fun wechatMessageLines(result: PaymentOcrResult): List<String> {
        // A mark has 1 to 4 characters and is at most four times as wide as it is tall. Its badge
        // must start at least a third of the mark's height to its right and be wider than the
        // mark. The badge must also be at least 1.25 times as tall (mark 20, badge at least 25).
        // Finally, a line containing both "使用" and "支付" must start below the badge within six
        // badge heights.
        fun detachedWhiteMark(mark: PaymentOcrObservation): Boolean {
            val markHeight = mark.bottom - mark.top
            val markWidth = mark.right - mark.left
            if (mark.text.trim().length !in 1..4 || markHeight <= 0 ||
                markWidth > markHeight * 4) return false
            return result.observations.any { badge ->
                val badgeHeight = badge.bottom - badge.top
                val badgeWidth = badge.right - badge.left
                badge.left - mark.right >= markHeight / 3 &&
                    badgeHeight * 4 >= markHeight * 5 &&
                    badgeWidth > markWidth && sameRow(mark, badge) &&
                    result.observations.any { value ->
                        value.text.contains("使用") && value.text.contains("支付") &&
                            value.top >
                            badge.bottom && value.top - badge.bottom <
                            badgeHeight * 6
                    }
            }
        }
        val filtered = result.observations.filterNot(::detachedWhiteMark)
        return if (filtered.size == result.observations.size) result.lines else
            PaymentOcrGeometry.observations(filtered)
    }

    /**
     * Compares doubled vertical centres: tops 10 and 14 with bottoms 30 and 34 give |40-48| = 8,
     * which is at most 20, so they share a row.
     */
    private fun sameRow(left: PaymentOcrObservation, right: PaymentOcrObservation): Boolean =
        abs(left.top + left.bottom - right.top - right.bottom) <=
            minOf(left.bottom - left.top, right.bottom - right.top).coerceAtLeast(1)

    fun accessibilityRows(
        packageName: String?,
        lines: List<String>,
        positioned: List<PaymentOcrLine>,
    ): List<String> {
        val feed = lines.joinToString("\n")
        if (positioned.isEmpty()) return lines
        if (StorefrontPaymentPageParser.isOrderList(feed)) return rows(positioned.distinct())
        if (
            packageName == "com.sankuai.meituan" &&
            SharedPaymentPagePatterns.orderContext.containsMatchIn(feed) &&
            feed.contains("在线支付")
        ) return rows(positioned.distinct())
        if (
            packageName == "com.tencent.mm" &&
            WechatBillDetailParser.isDetail(feed)
        ) return if (positioned.map { it.text }.toSet().containsAll(lines)) rows(
            positioned.sortedBy { it.bottom - it.top }.distinctBy { it.text }
        ) else lines
        return lines
    }

    fun rows(lines: List<PaymentOcrLine>): List<String> =
        PaymentOcrGeometry.rows(lines)
}
