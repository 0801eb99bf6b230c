package com.nornelio.nornelio

import java.math.BigDecimal

/**
 * Turns the text of a payment notification or a completed payment page into a ParsedPayment. Page
 * layouts with a parser of their own (bills, bank cards, shop orders) are handed to it; what is
 * left is read from the completion status, the amount beside it and the merchant fields.
 */
object PaymentTextParser {
    private const val ALIPAY_PACKAGE = "com.eg.android.AlipayGphone"
    private const val WECHAT_PACKAGE = "com.tencent.mm"
    private const val PINDUODUO_PACKAGE = "com.xunmeng.pinduoduo"
    private val DOUYIN_PACKAGES = setOf("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite")
    private val MAX_AMOUNT = BigDecimal("999999999")
    private val rules = SharedPaymentPagePatterns

    private val providers = mapOf(
        ALIPAY_PACKAGE to "支付宝",
        WECHAT_PACKAGE to "微信支付",
        "com.icbc" to "工商银行",
        "com.chinamworld.main" to "建设银行",
        "com.android.bankabc" to "农业银行",
        "com.chinamworld.bocmbci" to "中国银行",
        "cmb.pb" to "招商银行",
        "com.bankcomm.Bankcomm" to "交通银行",
        "com.yitong.mbank.psbc" to "邮储银行",
        "com.jingdong.app.mall" to "京东",
        "com.ss.android.ugc.aweme" to "抖音",
        "com.ss.android.ugc.aweme.lite" to "抖音",
        "com.ss.android.article.news" to "今日头条",
        "com.ss.android.article.lite" to "今日头条",
        "com.sankuai.meituan" to "美团",
        "com.sankuai.meituan.takeoutnew" to "美团外卖",
        "com.dianping.v1" to "大众点评",
        "me.ele" to "饿了么",
        "com.taobao.taobao" to "淘宝",
        "com.taobao.idlefish" to "闲鱼",
        PINDUODUO_PACKAGE to "拼多多",
        "com.xingin.xhs" to "小红书",
        "com.wudaokou.hippo" to "盒马",
    )

    private val completionStatus = Regex(
        "(?:支付|付款|交易|收款|到账|退款|扣款|转账|充值|还款)(?:成功|完成)|成功(?:支付|付款|收款)|" +
            "已(?:支付|付款|到账|收款|收钱|退款|扣款|存入零钱|转入零钱)|退款(?:已)?到账|对方已收(?:款|钱)|" +
            "(?:消费|支出|转出|扣款|入账|收入|存入)(?:人民币|RMB)?[¥￥]?[0-9]"
    )
    private val moneyWord = Regex("支付|付款|收款|到账|消费|支出|收入|入账|退款|转账|扣款|红包")
    private val amountText = Regex("""[¥￥][ \t]*([0-9][0-9,]*(?:\.[0-9]{1,2})?)|([0-9][0-9,]*(?:\.[0-9]{1,2})?)[ \t]*元""")
    private val notAmountContext = Regex("余额|可用|额度|优惠|立减|减免|抵扣|红包抵|原价|积分")
    private val failure = Regex("失败|已取消|交易关闭|已关闭|退款处理中|待确认收款|待收款")
    private val refund = Regex("退款")
    /** 对方已收款 and 商家已收款 confirm money that went out. */
    private val income = Regex("(?<!对方已|商家已|对方|商家)收(?:款|钱|到)(?!方|账户|码)|到账|收入|入账|存入|转入")
    /** A red packet sent or received, not one spent as a discount. */
    private val redPacket = Regex("红包(?!抵|奖励|优惠)")
    private val merchantLabel = Regex("""^(?:收款方|商家|商户|店铺(?:名称)?)[ \t]*[:：]?[ \t]*(.*)$""")
    private val shopName = Regex("""(?:店|超市|餐厅|商行|药房|商场|便利|酒店|公司)[）)]?$""")
    private val wechatVoucher = Regex("微信支付(?:收款|凭证)|支付凭证|付款金额|收款金额")
    private val merchantDecoration = Regex("""[ \t]*[>＞﹥›〉»→]+[ \t]*$""")
    private val messageListTitle = Regex("""^消息(?:[（(]\d+[）)])?$""")
    private val paymentSuccessAmountLine = Regex(rules.paymentSuccessHeading.pattern, RegexOption.MULTILINE)
    private val paymentSuccessDirectLine = Regex(rules.paymentSuccessDirectHeading.pattern, RegexOption.MULTILINE)
    private val paymentSuccessMerchantBefore = Regex(rules.paymentSuccessMerchantBefore.pattern, RegexOption.MULTILINE)
    private val paymentSuccessMerchantAfter = Regex(rules.paymentSuccessMerchantAfter.pattern, RegexOption.MULTILINE)

    fun providerFor(pkg: String): String? = providers[pkg]

    /**
     * WeChat posts chat messages too, so only its payment titles count there. Every notification
     * needs a money word and an amount; a promotion passes only with a completion status.
     */
    fun acceptsNotification(pkg: String, title: String, text: String): Boolean {
        providerFor(pkg) ?: return false
        if (pkg == WECHAT_PACKAGE && !title.contains("微信支付") && !title.contains("收款")) return false
        val joined = "$title\n$text"
        if (!moneyWord.containsMatchIn(joined) || amountOf(joined) == null) return false
        return hasExplicitCompletionStatus(joined) ||
            !SharedPaymentCategoryPatterns.promotion.containsMatchIn(joined)
    }

    fun hasExplicitCompletionStatus(text: String): Boolean =
        completionStatus.containsMatchIn(compact(PaymentOcrCorrections.normalize(text)))

    fun parseCompleted(packageSource: String, rawText: String, rawLines: List<String>): ParsedPayment? {
        val provider = providerFor(packageSource) ?: return null
        val text = PaymentOcrCorrections.normalize(rawText)
        // A layout with its own parser is decided by that parser alone.
        if (BankCardBillDetailParser.applies(packageSource, text)) {
            return BankCardBillDetailParser.parse(packageSource, text)
        }
        if (packageSource == ALIPAY_PACKAGE) {
            if (AlipayStackedDiscountParser.applies(text)) {
                AlipayStackedDiscountParser.parse(text, paymentSuccessAmount(text))?.let { return it }
            }
            (
                AlipayBillDetailParser.signed(text) ?: AlipayBillDetailParser.refund(text)
                    ?: AlipayBillDetailParser.paymentDetail(text) ?: AlipayBillDetailParser.parse(text)
                )?.let { return it }
        }
        if (packageSource == WECHAT_PACKAGE) WechatBillDetailParser.receiptSuccess(text)?.let { return it }
        if (packageSource == WECHAT_PACKAGE && WechatBillDetailParser.isDetail(text)) {
            return WechatBillDetailParser.parse(text)
        }
        if (StorefrontPaymentPageParser.isOrderList(text)) return null
        StorefrontPaymentPageParser.parse(packageSource, text)?.let { return it }
        parseDouyinPaymentConfirmation(packageSource, text)?.let { return it }
        parseDouyinPaymentSummary(packageSource, text)?.let { return it }
        return parseStatusText(provider, text, rawLines.map(PaymentOcrCorrections::normalize))
    }

    private fun parseStatusText(provider: String, text: String, lines: List<String>): ParsedPayment? {
        val compact = compact(text)
        if (rules.unpaid.containsMatchIn(compact) || failure.containsMatchIn(compact)) return null
        // WeChat's vouchers state no status word; the voucher itself is the completion.
        if (!hasExplicitCompletionStatus(text) && !(provider == "微信支付" && wechatVoucher.containsMatchIn(compact))) {
            return null
        }
        val amount = paymentSuccessAmount(text) ?: amountOf(text) ?: return null
        // The hint that a merchant can refund by scan is not a refund.
        val isRefund = refund.containsMatchIn(rules.merchantRefundHelp.replace(compact, ""))
        val isIncome = isRefund || income.containsMatchIn(compact)
        val kind = when {
            isRefund -> "退款"
            redPacket.containsMatchIn(compact) -> "红包"
            compact.contains("转账") -> if (isIncome) "转账收款" else "转账"
            isIncome -> "收款"
            else -> "消费"
        }
        // Refunds name no merchant, like the bill parsers.
        val merchant = if (isRefund) null else paymentSuccessMerchant(text) ?: merchantFrom(lines)
        return ParsedPayment(provider, amount, kind, if (isIncome) "income" else "expense", merchant)
    }

    /**
     * Compares amounts by value, so "12.5" equals "12.50" and "1,234" equals "1234". Text that is
     * not a number only equals the same text.
     */
    fun amountsEqual(a: String, b: String): Boolean {
        val left = decimal(a)
        val right = decimal(b)
        return if (left == null || right == null) a.trim() == b.trim() else left.compareTo(right) == 0
    }

    /**
     * True when two different amounts of one payment differ by exactly its discount: the given
     * discount, or else the stacked discounts the page lists.
     */
    fun discountReconciles(previousAmount: String, amount: String, rawText: String, discountAmount: String?): Boolean {
        val previous = decimal(previousAmount) ?: return false
        val current = decimal(amount) ?: return false
        if (previous.compareTo(current) == 0) return false
        val discount = decimal(discountAmount.orEmpty())
            ?: AlipayStackedDiscountParser.parse(PaymentOcrCorrections.normalize(rawText), previousAmount)
                ?.discountAmount?.let(::decimal)
            ?: return false
        return discount.signum() > 0 && (previous - current).abs().compareTo(discount) == 0
    }

    /**
     * The success page WeChat shows after paying a QR code: a success heading with its amount and
     * the payee.
     */
    fun isWechatQrPaymentReceipt(text: String): Boolean {
        val normalized = PaymentOcrCorrections.normalize(text)
        val compact = compact(normalized)
        return paymentSuccessAmount(normalized) != null &&
            (compact.contains("收款方") || compact.contains("二维码")) &&
            !rules.unpaid.containsMatchIn(compact)
    }

    /** Douyin's own checkout result: a success heading with the paid amount. */
    fun parseDouyinPaymentConfirmation(pkg: String, text: String): ParsedPayment? {
        if (pkg !in DOUYIN_PACKAGES) return null
        val normalized = PaymentOcrCorrections.normalize(text)
        if (rules.unpaid.containsMatchIn(compact(normalized))) return null
        val amount = paymentSuccessAmount(normalized) ?: return null
        val merchant = paymentSuccessMerchant(normalized) ?: merchantFrom(normalized.lines())
        return ParsedPayment(providerFor(pkg)!!, amount, "消费", "expense", merchant)
    }

    /** Douyin's paid summary: one paid amount and a payment time, with no unpaid status. */
    fun parseDouyinPaymentSummary(pkg: String, text: String): ParsedPayment? {
        if (pkg !in DOUYIN_PACKAGES) return null
        val normalized = PaymentOcrCorrections.normalize(text)
        if (rules.unpaid.containsMatchIn(compact(normalized))) return null
        if (!rules.paymentDate.containsMatchIn(normalized)) return null
        val amount = rules.paidAmount.findAll(normalized).mapNotNull(::amountFromMatch).toSet().singleOrNull()
            ?: return null
        return ParsedPayment(providerFor(pkg)!!, amount, "消费", "expense", merchantFrom(normalized.lines()))
    }

    /** The amount under a 支付成功 or 付款成功 heading; several different amounts give null. */
    fun paymentSuccessAmount(text: String): String? =
        (paymentSuccessAmountLine.findAll(text) + paymentSuccessDirectLine.findAll(text))
            .mapNotNull(::amountFromMatch).toSet().singleOrNull()

    /** The payee named beside a 支付成功 heading, above its amount or above 交易方式. */
    fun paymentSuccessMerchant(text: String): String? =
        (paymentSuccessMerchantBefore.find(text) ?: paymentSuccessMerchantAfter.find(text))
            ?.groupValues?.get(1)?.let(::cleanMerchant)

    /** Pinduoduo's message overview, which lists order notices but records no payment. */
    fun isPinduoduoMessageOverview(pkg: String, text: String): Boolean {
        if (pkg != PINDUODUO_PACKAGE) return false
        val lines = text.lines().map { compact(it) }
        return lines.any(messageListTitle::matches) &&
            lines.any { it.contains("物流") || it.contains("客服") || it.contains("通知") }
    }

    /**
     * The merchant field of a page (商户全称, 收款方全称 and the like), else a 收款方 or 商家 label,
     * else the first line that names a shop.
     */
    fun merchantFrom(lines: List<String>): String? {
        val text = lines.joinToString("\n")
        SharedPaymentCategoryPatterns.merchant.findAll(text)
            .firstNotNullOfOrNull { cleanMerchant(it.groupValues[1]) }
            ?.let { return it }
        val trimmed = lines.map(String::trim).filter(String::isNotEmpty)
        trimmed.forEachIndexed { index, line ->
            val label = merchantLabel.matchEntire(line) ?: return@forEachIndexed
            return cleanMerchant(label.groupValues[1].ifBlank { trimmed.getOrNull(index + 1).orEmpty() })
                ?: return@forEachIndexed
        }
        return trimmed.asSequence()
            .filterNot { rules.orderUiText.containsMatchIn(it) || rules.orderListNonMerchant.containsMatchIn(it) }
            .mapNotNull(::cleanMerchant)
            .firstOrNull { shopName.containsMatchIn(it) }
    }

    /**
     * Drops arrows, trailing dots and a transfer prefix; a promotion, a field label, an amount or
     * a name outside 2..80 characters gives null.
     */
    fun cleanMerchant(text: String): String? {
        val name = rules.counterpartyPrefix.replace(
            rules.paymentMessageMerchantSuffix.replace(merchantDecoration.replace(text.trim(), ""), ""),
            "",
        ).trim()
        if (name.length !in 2..80 || name.none { it.isLetter() }) return null
        if (rules.merchantPromotion.containsMatchIn(name) || SharedPaymentCategoryPatterns.promotion.containsMatchIn(name)) return null
        if (SharedPaymentCategoryPatterns.ignoredField.containsMatchIn(name) || amountText.containsMatchIn(name)) return null
        return name
    }

    /**
     * The first non-empty amount group of a match, without separators, in (0, 999999999]; 12.50
     * gives "12.5".
     */
    fun amountFromMatch(result: MatchResult): String? =
        result.groupValues.drop(1).firstOrNull(String::isNotEmpty)
            ?.let(::decimal)
            ?.takeIf { it.signum() > 0 && it <= MAX_AMOUNT }
            ?.stripTrailingZeros()?.toPlainString()

    /** The first amount whose label is not a balance, limit or discount. */
    private fun amountOf(text: String): String? = amountText.findAll(text)
        .filterNot { notAmountContext.containsMatchIn(text.substring(maxOf(0, it.range.first - 6), it.range.first)) }
        .firstNotNullOfOrNull(::amountFromMatch)

    private fun decimal(value: String): BigDecimal? = value.replace(Regex("[,\\s]"), "").toBigDecimalOrNull()

    private fun compact(text: String): String = text.replace(Regex("\\s+"), "")
}
