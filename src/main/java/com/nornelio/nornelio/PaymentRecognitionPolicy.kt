/*
 * Holds stateless rules that decide whether a captured screen, window or amount should count as a
 * completed payment, and how repeated captures are confirmed or suppressed.
 * hasTrustedScreenContext first rejects known non-payment screens, then tries provider-specific
 * parsers in a fixed order, and falls back to generic completion-status and page-evidence checks
 * only when none of them decides. Window helpers pick which listed package to read, letting the
 * listed overlay packages sit above a payment app. Timing helpers compare millisecond timestamps
 * against fixed two-minute and five-minute windows.
 */
package com.nornelio.nornelio

import kotlin.math.abs

object PaymentRecognitionPolicy {

    const val ALIPAY_PACKAGE = "com.eg.android.AlipayGphone"
    private const val WECHAT_PACKAGE = "com.tencent.mm"
    /**
     * The pattern must match a whole trimmed line: a direction word or a plus or minus sign (ASCII
     * or full-width forms), an optional yuan sign, then digits with commas and at most two
     * decimals, then an optional 元. For example "支出 ¥1,234.50" captures "1,234.50".
     */
    private val BILL_DIRECTION_AMOUNT = Regex(
        """(?:支出|收入|[+＋﹢−－-])\s*[¥￥]?\s*([0-9,]+(?:\.[0-9]{1,2})?)\s*元?"""
    )
    /**
     * Matches a line that is exactly 消息, optionally followed by a count in ASCII or full-width
     * parentheses, such as "消息（3）".
     */
    private val ALIPAY_MESSAGE_LIST_TITLES = Regex("""^消息(?:[（(]\d+[）)])?$""")
    /**
     * Used with matches, so the whole trimmed line must be 待, then 1 to 80 characters, then 确认收款.
     */
    private val WECHAT_PENDING_RECIPIENT = Regex("""待.{1,80}确认收款""")
    private const val WECHAT_LAUNCHER_CLASS = "com.tencent.mm.ui.LauncherUI"
    private const val WECHAT_CHATTING_CLASS_PREFIX = "com.tencent.mm.ui.chatting."
    /**
     * firstVisiblePaymentPackage skips these packages, and canUseForegroundFallback requires that
     * every listed package be one of them.
     */
    private val PAYMENT_WINDOW_OVERLAYS = setOf(
        "android",
        "com.coloros.securepay",
        "com.oplus.securepay"
    )

    /**
     * Needs the same provider, equal amounts by amountsEqual, and capture times at most 120,000 ms
     * apart in either direction. For example, captures at 1,000,000 and 1,110,000 differ by
     * 110,000 and match.
     */
    fun matchesRejectedPayment(
        provider: String,
        amount: String,
        capturedAt: Long,
        rejectedProvider: String,
        rejectedAmount: String,
        rejectedCapturedAt: Long
    ): Boolean {
        return provider == rejectedProvider &&
            PaymentTextParser.amountsEqual(amount, rejectedAmount) &&
            abs(capturedAt - rejectedCapturedAt) <= 120_000L
    }

    fun completedPageKey(provider: String, flow: String, kind: String): String {
        return "$provider|$flow|$kind"
    }

    /**
     * A capture with the same amount as the previous one adds one to the count; anything else,
     * including no previous amount, restarts at 1. For example, previous "12.00" with count 1 and
     * current "12.00" gives 2.
     */
    fun nextConfirmationCount(previousAmount: String?, previousCount: Int, currentAmount: String): Int {
        return if (
            previousAmount != null &&
            PaymentTextParser.amountsEqual(previousAmount, currentAmount)
        ) previousCount + 1 else 1
    }

    /**
     * Returns 1 as soon as any branch holds, else 2. Structured text alone is not enough for 支付宝,
     * which then needs a stable identity, strong completion evidence or a second matching capture.
     */
    fun requiredAmountConfirmations(
        structuredText: Boolean,
        provider: String,
        referencedDetail: Boolean = false,
        hasStableTransactionIdentity: Boolean = false,
        hasStrongCompletionEvidence: Boolean = false
    ): Int {
        return when {
            structuredText && provider != "支付宝" -> 1
            provider == "微信支付" && referencedDetail -> 1
            hasStableTransactionIdentity -> 1
            hasStrongCompletionEvidence -> 1
            else -> 2
        }
    }

    /**
     * Only the Alipay and WeChat packages wait; other packages never wait, even when the amount is
     * flagged.
     */
    fun shouldWaitForVisualDiscountAmount(
        packageName: String,
        resolvedAmount: ResolvedPaymentAmount
    ): Boolean {
        return (packageName == ALIPAY_PACKAGE || packageName == WECHAT_PACKAGE) &&
            resolvedAmount.needsVisualDiscountConfirmation
    }

    fun isExpectedForegroundPackage(expected: String, visible: String?): Boolean {
        return expected == visible
    }

    /**
     * Requires a Douyin package, expected text that is a voucher detail, and visible text with the
     * group-buy link plus a code or store link, while rejecting text with a transaction reference
     * or an order list.
     */
    fun isSparseDouyinVoucherWindow(
        packageName: String,
        expectedText: String,
        visibleText: String
    ): Boolean {
        val isDouyinApp = packageName in setOf(
            "com.ss.android.ugc.aweme",
            "com.ss.android.ugc.aweme.lite"
        )
        return isDouyinApp &&
            StorefrontPaymentPageParser.isDouyinVoucherDetail(expectedText) &&
            visibleText.contains("打开团购详情") &&
            (visibleText.contains("查看全部券码") || visibleText.contains("查看适用门店")) &&
            !PaymentDuplicateDetector.hasTransactionReference(visibleText) &&
            !StorefrontPaymentPageParser.isOrderList(visibleText)
    }

    /**
     * A null expectedScene skips the scene check. Otherwise a scene mismatch rejects, except a
     * null visible scene for an expected order_detail when sparse detail is allowed. Order lists
     * then pass without identities. For example, expected {"A","B"} and visible {"B"} gives true.
     */
    fun isExpectedPaymentPage(
        expectedScene: String?,
        visibleScene: String?,
        expectedIdentities: Set<String>,
        visibleIdentities: Set<String>,
        allowSparseVisibleDetail: Boolean = false
    ): Boolean {
        if (expectedScene != null &&
            visibleScene != expectedScene &&
            !(
                allowSparseVisibleDetail &&
                    expectedScene == "order_detail" &&
                    visibleScene == null
            )
        ) return false
        if (expectedScene == "order_list" && visibleScene == "order_list") return true
        if (expectedIdentities.isNotEmpty() && visibleIdentities.isEmpty()) {
            return allowSparseVisibleDetail
        }
        if (expectedIdentities.isEmpty()) return true
        return expectedIdentities.any(visibleIdentities::contains)
    }

    /**
     * Hidden only for "screen" sources whose non-blank source package differs from the visible
     * package. For example, source "screen", sourcePackage WeChat and visible Alipay gives false.
     */
    fun shouldShowPendingScreenAnnotation(
        source: String,
        sourcePackage: String?,
        visiblePackage: String?
    ): Boolean {
        return source != "screen" ||
            sourcePackage.isNullOrBlank() ||
            sourcePackage == visiblePackage
    }

    /**
     * Non-WeChat packages, a null class and WeChat with a verified receipt are always scanned. For
     * WeChat, the launcher and chatting classes are skipped unless both window ids are
     * non-negative and differ.
     */
    fun shouldScanPaymentWindow(
        packageName: String,
        className: String?,
        observedWindowId: Int? = null,
        activeWindowId: Int? = null,
        hasVerifiedWechatPaymentReceipt: Boolean = false
    ): Boolean {
        if (packageName == WECHAT_PACKAGE && hasVerifiedWechatPaymentReceipt) return true
        if (packageName != WECHAT_PACKAGE || className == null) return true
        if (
            observedWindowId != null &&
            activeWindowId != null &&
            observedWindowId >= 0 &&
            activeWindowId >= 0 &&
            observedWindowId != activeWindowId
        ) return true
        return className != WECHAT_LAUNCHER_CLASS &&
            !className.startsWith(WECHAT_CHATTING_CLASS_PREFIX)
    }

    /**
     * Only the WeChat launcher or chatting classes qualify. For them, null text, a payment feed or
     * a QR receipt triggers inspection.
     */
    fun shouldInspectHiddenWechatWindow(
        className: String?,
        recognizedText: String?
    ): Boolean {
        if (className != WECHAT_LAUNCHER_CLASS && className?.startsWith(WECHAT_CHATTING_CLASS_PREFIX) != true) {
            return false
        }
        return recognizedText == null ||
            WechatPaymentMessageParser.isFeed(recognizedText) ||
            PaymentTextParser.isWechatQrPaymentReceipt(recognizedText)
    }

    /**
     * Counts only for a manual capture on WeChat whose text parses as a WeChat bill detail.
     */
    fun isExplicitWalletRetry(
        packageName: String,
        text: String,
        manualCapture: Boolean
    ): Boolean {
        return manualCapture &&
            packageName == WECHAT_PACKAGE &&
            WechatBillDetailParser.parse(text) != null
    }

    /**
     * Works on OCR-normalized lines. A provider-specific page that is recognized but fails to
     * parse returns false at once, instead of falling through to the generic checks below.
     */
    fun hasTrustedScreenContext(
        packageName: String,
        hasCapturedPaymentAmount: Boolean,
        lines: List<String>
    ): Boolean {
        val normalized = PaymentOcrCorrections.normalize(lines.joinToString("\n"))
            .lines()
        if (isKnownNonPaymentScreen(packageName, normalized)) return false
        val joined = normalized.joinToString("\n")
        // For Douyin, either a parsed payment confirmation or a parsed payment summary is enough.
        if (
            (
                packageName == "com.ss.android.ugc.aweme" ||
                    packageName == "com.ss.android.ugc.aweme.lite"
                ) &&
            (
                PaymentTextParser.parseDouyinPaymentConfirmation(
                    packageName,
                    joined
                ) != null ||
                    PaymentTextParser.parseDouyinPaymentSummary(
                        packageName,
                        joined
                    ) != null
                )
        ) return true
        // Once the bank card detail parser applies, its parse result alone decides.
        if (BankCardBillDetailParser.applies(packageName, joined)) {
            return BankCardBillDetailParser.parse(packageName, joined) != null
        }
        if (
            packageName == ALIPAY_PACKAGE &&
                AlipayBillDetailParser.signed(joined) != null
        ) return true
        // An Alipay refund detail is decided by the refund parser alone.
        if (
            packageName == ALIPAY_PACKAGE &&
            AlipayBillDetailParser.isRefundDetail(joined)
        ) {
            return AlipayBillDetailParser.refund(joined) != null
        }
        // An Alipay success line counts only when the completion-page amount parser
        // also finds an amount.
        if (
            packageName == ALIPAY_PACKAGE &&
            normalized.any { it.trim().startsWith("支付成功") }
        ) {
            if (PaymentTextParser.paymentSuccessAmount(joined) != null) return true
        }
        // A parsed storefront page is trusted for any package.
        if (
            StorefrontPaymentPageParser.parse(packageName, joined) != null
        ) return true
        if (
            packageName == WECHAT_PACKAGE &&
            WechatBillDetailParser.receiptSuccess(joined) != null
        ) return true
        if (
            packageName == WECHAT_PACKAGE &&
            PaymentTextParser.isWechatQrPaymentReceipt(joined)
        ) return true
        // A WeChat bill detail page is decided by its parser alone.
        if (
            packageName == WECHAT_PACKAGE &&
                WechatBillDetailParser.isDetail(joined)
        ) {
            return WechatBillDetailParser.parse(joined) != null
        }
        // Beyond this point an explicit completion status is required.
        if (!PaymentTextParser.hasExplicitCompletionStatus(joined)) {
            return false
        }
        // A historical detail page is trusted only when it carries an official time
        // or a transaction reference.
        if (isHistoricalDetailScreen(normalized)) {
            return PaymentDuplicateDetector.paymentMinute(joined) != null ||
                PaymentDuplicateDetector.hasTransactionReference(joined)
        }
        // Alipay pages additionally need checkout evidence beside the status.
        if (
            packageName == ALIPAY_PACKAGE &&
            !hasPaymentPageEvidence(normalized)
        ) return false
        // Without a captured amount or checkout evidence, WeChat is trusted only when
        // a line shows a pending recipient confirmation.
        if (
            packageName == WECHAT_PACKAGE &&
            !hasCapturedPaymentAmount &&
            !hasPaymentPageEvidence(normalized)
        ) {
            return normalized.any { WECHAT_PENDING_RECIPIENT.matches(it.trim()) }
        }
        // Reaching here means an explicit status on a non-historical page with any
        // provider-specific evidence present; other packages need only the status.
        return true
    }

    /**
     * The Pinduoduo check runs on the raw joined text. The other checks use lines with whitespace
     * removed and ASCII parentheses made full-width, and they drop lines without letters, digits
     * or CJK. The bill-list rule applies to every package; the later rules apply to Alipay only.
     */
    fun isKnownNonPaymentScreen(packageName: String, lines: List<String>): Boolean {
        if (PaymentTextParser.isPinduoduoMessageOverview(packageName, lines.joinToString("\n"))) return true
        val normalized = lines.asSequence()
            .map(::normalizeScreenLine)
            .filter(::isScreenLineKept)
            .toList()
        if (
            normalized.any { it == "账单" } &&
            normalized.any { it == "筛选" || it == "统计" || it == "收支分析" }
        ) return true
        if (packageName != ALIPAY_PACKAGE) return false
        if (
            normalized.any(ALIPAY_MESSAGE_LIST_TITLES::matches) &&
            normalized.any { it == "全部会话" || it == "消息盒子" }
        ) return true
        if (
            normalized.any { it.contains("服务消息") } &&
            normalized.any { it.contains("支付消息") }
        ) return true
        if (normalized.any { it.contains("月统计支出") || it.contains("本月支出") }) return true
        return false
    }

    private fun normalizeScreenLine(line: String): String {
        return line.trim()
            .replace("(", "（")
            .replace(")", "）")
            .replace(Regex("\\s+"), "")
    }

    private fun isScreenLineKept(line: String): Boolean {
        // Keeps rows with at least one letter, digit or CJK character.
        return line.any { it.isLetterOrDigit() || it in '\u4e00'..'\u9fff' }
    }

    /**
     * First tries each line as a whole signed amount, with commas stripped before comparing. For
     * example, "-1,200.00" gives "1200.00" to compare with amount.
     */
    fun hasExplicitBillAmountDirection(lines: List<String>, amount: String): Boolean {
        if (lines.any { line ->
                BILL_DIRECTION_AMOUNT.matchEntire(line.trim())
                    ?.groupValues
                    ?.get(1)
                    ?.replace(",", "")
                    ?.let { PaymentTextParser.amountsEqual(it, amount) } == true
            }
        ) return true
        // Otherwise fall back to the Alipay detail parsers on the whole page text.
        val text = lines.joinToString("\n")
        if (
            AlipayBillDetailParser.signed(text)
                ?.amount
                ?.let { PaymentTextParser.amountsEqual(it, amount) } == true
        ) return true
        if (
            AlipayBillDetailParser.refund(text)
                ?.amount
                ?.let { PaymentTextParser.amountsEqual(it, amount) } == true
        ) return true
        if (AlipayBillDetailParser.paymentDetail(text)?.amount?.let {
                PaymentTextParser.amountsEqual(it, amount)
            } == true
        ) return true
        return false
    }

    /**
     * Needs both a detail or record title line and a field line such as a time, an order number or
     * 当前状态. Whitespace is removed first, so "支付 时间 12:00" becomes "支付时间12:00" and matches the
     * prefix.
     */
    private fun isHistoricalDetailScreen(lines: List<String>): Boolean {
        val normalized = lines.asSequence()
            .map(::normalizeHistoricalLine)
            .filter(::isHistoricalLineKept)
            .toList()

        return normalized.any {
            it == "账单详情" || it == "交易详情" || it == "订单详情" ||
                it == "全部账单" || it == "交易记录"
        } && normalized.any {
            it.startsWith("支付时间") ||
                it.startsWith("交易时间") ||
                it.startsWith("创建时间") ||
                it.startsWith("交易单号") ||
                it.startsWith("订单号") ||
                it.startsWith("收单机构") ||
                it == "当前状态"
        }
    }

    private fun normalizeHistoricalLine(line: String): String {
        return line.trim().replace(Regex("\\s+"), "")
    }

    /**
     * Drops lines that were whitespace only before normalizing.
     */
    private fun isHistoricalLineKept(line: String): Boolean {
        return line.isNotEmpty()
    }

    /**
     * A single checkout marker is enough: an exact button row, or a line that starts with a
     * payment-method, payee or merchant label.
     */
    private fun hasPaymentPageEvidence(lines: List<String>): Boolean {
        return lines.asSequence().map(::normalizeEvidenceLine).any { line ->
            line == "完成" ||
                line == "返回商家" ||
                line == "查看账单" ||
                line.startsWith("交易方式") ||
                line.startsWith("付款方式") ||
                line.startsWith("支付方式") ||
                line.startsWith("收款方") ||
                line.startsWith("商户名称")
        }
    }

    private fun normalizeEvidenceLine(line: String): String {
        return line.trim().replace(Regex("\\s+"), "")
    }

    /**
     * Walks the list in order and returns the first package that has a provider. Overlay packages
     * are stepped over, but any other package met first ends the walk with null. For example,
     * ["android", X] can return X, while ["other", X] returns null.
     */
    fun firstVisiblePaymentPackage(packages: List<String>): String? {
        for (packageName in packages) {
            if (PaymentTextParser.providerFor(packageName) != null) return packageName
            if (packageName !in PAYMENT_WINDOW_OVERLAYS) return null
        }
        return null
    }

    /**
     * An empty list also passes, because all holds on no elements.
     */
    fun canUseForegroundFallback(packages: List<String>): Boolean {
        return packages.all { it in PAYMENT_WINDOW_OVERLAYS }
    }

    fun isPaymentOverlayPackage(packageName: String): Boolean {
        return packageName in PAYMENT_WINDOW_OVERLAYS
    }

    /**
     * Starts a new transaction when the current one began no later than the last completed page,
     * or when the capture is more than 300,000 ms after it began. For example, started at 0 with a
     * page completed at 10,000 gives true.
     */
    fun shouldStartNewTransaction(
        transactionStartedAt: Long,
        completedPageAt: Long,
        capturedAt: Long
    ): Boolean {
        return transactionStartedAt <= completedPageAt ||
            capturedAt - transactionStartedAt > 300_000L
    }

    /**
     * A transaction identity always prevents suppression. Otherwise the page is suppressed when it
     * matches the last one with no new transaction, or when both the key and the amount match
     * while the transaction began no later than the completed page.
     */
    fun shouldSuppressCompletedPage(
        pageKeyMatches: Boolean,
        amountMatches: Boolean,
        transactionStartedAt: Long,
        completedPageAt: Long,
        matchesLastWithoutNewTransaction: Boolean,
        hasTransactionIdentity: Boolean = false
    ): Boolean {
        if (hasTransactionIdentity) return false
        return matchesLastWithoutNewTransaction ||
            (pageKeyMatches && amountMatches && transactionStartedAt <= completedPageAt)
    }
}
