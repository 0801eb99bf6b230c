/*
 * Runs sample payment pages, notifications and bill lists through PaymentTextParser and the
 * related parsers, and compares whole ParsedPayment values. Each value holds the provider name,
 * the amount with trailing zeros dropped, the kind, the flow and the merchant. parse passes the
 * same text both whole and split into lines, the two forms parseCompleted takes. Further tests
 * cover notification filtering, discount reconciliation, value comparison of amounts, bill-list
 * entries, category choice and the screen policy that decides when visible text can be trusted.
 */
package com.nornelio.nornelio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Payment texts written for these tests, read the way the notification listener reads them. */
class PaymentTextParserTest {
    /**
     * Package names are what select the provider: the same success text under an unrelated package
     * gives null.
     */
    private val alipay = "com.eg.android.AlipayGphone"
    private val wechat = "com.tencent.mm"

    private fun parse(pkg: String, text: String) = PaymentTextParser.parseCompleted(pkg, text, text.lines())

    @Test
    fun paymentPagesAndNotificationsBecomePayments() {
        // Amounts are normalized: "¥18.50" is expected as "18.5", and the merchant is the line
        // between the status and the amount.
        assertEquals(
            ParsedPayment("支付宝", "18.5", "消费", "expense", "瑞幸咖啡"),
            parse(alipay, "支付成功\n瑞幸咖啡\n¥18.50\n交易方式 余额宝\n完成"),
        )
        assertEquals(
            ParsedPayment("微信支付", "25", "消费", "expense", "肯德基"),
            parse(wechat, "微信支付\n微信支付凭证\n付款金额¥25.00\n收款方 肯德基\n可在支持的商户扫码退款"),
        )
        // The detail page prints the debit as "-58.00", yet the amount is expected unsigned as
        // "58", with the direction carried by flow. The merchant comes from the 对方户名 line, not
        // from the card or account lines.
        assertEquals(
            ParsedPayment("工商银行", "58", "消费", "expense", "星巴克咖啡"),
            parse(
                "com.icbc",
                "收支详情\n-58.00\n交易时间 2026-12-16 12:30:05\n交易摘要 消费\n对方户名 星巴克咖啡\n" +
                    "对方账户 6222****1234\n交易卡号 6212****5678",
            ),
        )
        // The amount comes from the 实付 line, while the order and time lines, which also hold
        // digits, are not taken as amounts.
        assertEquals(
            ParsedPayment("美团", "12.5", "消费", "expense", "蜜雪冰城（人民路店）"),
            parse(
                "com.sankuai.meituan",
                "订单详情\n已完成\n蜜雪冰城（人民路店）\n实付 ¥12.50\n订单号 1234567890123\n支付时间 2026-12-16 12:30",
            ),
        )
        // A paid order detail that prints its total as 25 and 25.00 is one payment, not a list.
        assertEquals(
            ParsedPayment("淘宝", "25", "消费", "expense", "星巴克官方旗舰店"),
            parse(
                "com.taobao.taobao",
                "订单详情\n交易成功\n星巴克官方旗舰店\n星巴克咖啡豆 x1\n合计 ¥25\n实付款 ¥25.00\n申请退款\n确认收货\n" +
                    "订单编号 1234567890123\n交易快照",
            ),
        )
        // A bank's debit notice: the balance after it is not the amount.
        assertEquals(
            ParsedPayment("工商银行", "58", "消费", "expense", null),
            parse("com.icbc", "您尾号1234的储蓄卡12月16日12:30消费人民币58.00元，余额1,234.56元。"),
        )
    }

    @Test
    fun refundsAndIncomeFlowIn() {
        assertEquals(
            ParsedPayment("支付宝", "30", "退款", "income", null),
            parse(alipay, "支付宝\n退款成功\n你收到一笔30.00元退款，已退回余额"),
        )
        // A received-money notification gives the kind 收款 and flow income. The amount comes from
        // "66.00元" inside the sentence.
        assertEquals(
            ParsedPayment("微信支付", "66", "收款", "income", null),
            parse(wechat, "微信支付\n微信支付收款66.00元(朋友到店)"),
        )
        // The payee confirming receipt, and a red packet spent as a discount, stay expenses.
        assertEquals(
            ParsedPayment("微信支付", "100", "转账", "expense", null),
            parse(wechat, "微信支付\n转账成功\n¥100.00\n对方已收款"),
        )
        // The 红包抵扣 line's ¥1.00 does not replace the ¥8.00 paid.
        assertEquals(
            ParsedPayment("支付宝", "8", "消费", "expense", "便利蜂"),
            parse(alipay, "支付成功\n便利蜂\n¥8.00\n红包抵扣 ¥1.00\n完成"),
        )
    }

    @Test
    fun textsThatRecordNoPaymentGiveNull() {
        val promotion = "你有一张5元优惠券待领取，快去看看"
        // acceptsNotification takes the package, the title and the text. A promotion with a money
        // figure is refused, and parsing it as a page also gives null.
        assertFalse(PaymentTextParser.acceptsNotification(alipay, "支付宝", promotion))
        assertNull(parse(alipay, "支付宝\n$promotion"))
        // WeChat chat messages mention money too.
        assertFalse(PaymentTextParser.acceptsNotification(wechat, "张三", "晚饭我付了¥88.00，你转我一半"))
        // The same kind of amount is accepted when the title is the payment provider's own rather
        // than a contact's.
        assertTrue(PaymentTextParser.acceptsNotification(wechat, "微信支付", "已支付¥25.00"))
        // Pending and failed pages give null even though each shows a price.
        assertNull(parse(alipay, "待支付\n¥12.00\n立即支付"))
        assertNull(parse(alipay, "支付失败\n¥12.00\n余额不足"))
        assertNull(parse("com.example.notes", "支付成功\n¥12.00"))
        // A confirm-to-pay button is not a completion status.
        assertFalse(PaymentTextParser.hasExplicitCompletionStatus("确认付款\n¥12.00"))
    }

    @Test
    fun stackedDiscountsAreRecordedWithThePaidAmount() {
        val page = "支付成功\n瑞幸咖啡 ¥20.00\n优惠券 -¥3.00\n红包抵扣 -¥2.00\n实付 ¥15.00\n完成"
        val parsed = parse(alipay, page)!!
        // Compared through BigDecimal so that the check holds however the parser formats trailing
        // zeros. The discount is 3 + 2 = 5.
        assertEquals("15", parsed.amount.toBigDecimal().stripTrailingZeros().toPlainString())
        assertEquals("瑞幸咖啡", parsed.merchant)
        assertTrue(PaymentTextParser.amountsEqual("5", parsed.discountAmount!!))
        // The page before and after the discount is one payment; any other difference is not.
        assertTrue(PaymentTextParser.discountReconciles("20.00", "15.00", page, null))
        assertTrue(PaymentTextParser.discountReconciles("20", "16.5", "", "3.50"))
        assertFalse(PaymentTextParser.discountReconciles("20", "16", "", "3.50"))
        assertFalse(PaymentTextParser.discountReconciles("20", "20.00", "", "3.50"))
    }

    @Test
    fun amountsCompareByValue() {
        assertTrue(PaymentTextParser.amountsEqual("12.5", "12.50"))
        // Thousands separators and trailing zeros are ignored. A placeholder that is not a number
        // never equals one.
        assertTrue(PaymentTextParser.amountsEqual("1,234.00", "1234"))
        assertFalse(PaymentTextParser.amountsEqual("12.5", "12.51"))
        assertFalse(PaymentTextParser.amountsEqual("[金额待核对]", "12.5"))
    }

    @Test
    fun billListEntriesBecomeOrdersWithTheirOwnIdentity() {
        val list = "搜索交易记录\n全部 支出 转账 退款 订单 筛选\n瑞幸咖啡 -18.50\n今天 12:30\n退款-美团 +12.00\n昨天 09:15"
        // Each entry becomes an order, while the search and filter header lines give none. A
        // leading "+" turns the second entry into income of kind 退款, and its whole title is kept
        // as the merchant.
        val orders = StorefrontPaymentPageParser.orders(alipay, list)
        assertEquals(
            listOf(
                ParsedPayment("支付宝", "18.5", "消费", "expense", "瑞幸咖啡"),
                ParsedPayment("支付宝", "12", "退款", "income", "退款-美团"),
            ),
            orders.map { it.payment },
        )
        // Each entry's rawText carries an order identity and the keys differ, so the two orders
        // are not collapsed as duplicates. The same list read as a single page gives null.
        assertTrue(orders.all { PaymentDuplicateDetector.hasOrderIdentity(it.rawText) })
        assertEquals(2, orders.map { it.key }.toSet().size)
        assertNull(parse(alipay, list))
    }

    @Test
    fun successPageMerchantDecidesTheCategory() {
        // On a success page the payee, not the delivery promotion under it, sets the category.
        val page = "支付成功\n瑞幸咖啡\n¥18.50\n完成\n外卖满30减5 配送费0元 实付"
        // classify takes the flow, kind, provider and page text. The expected id follows the payee
        // line, not the trailing promotion.
        assertEquals(
            "expense-food-drink",
            AutomaticPaymentCategoryClassifier.classify("expense", "消费", "美团", page)?.id,
        )
    }

    @Test
    fun screenContextUsesTheParserRules() {
        // Payment success pages are trusted on their own.
        assertTrue(PaymentRecognitionPolicy.hasTrustedScreenContext(alipay, false, listOf("支付成功", "¥18.50", "完成")))
        assertTrue(
            PaymentRecognitionPolicy.hasTrustedScreenContext(
                wechat, false, listOf("支付成功", "¥9.00", "收款方", "王记早餐", "完成"),
            ),
        )
        assertTrue(
            PaymentRecognitionPolicy.hasTrustedScreenContext(
                "com.ss.android.ugc.aweme", false, listOf("支付成功", "¥39.90", "完成"),
            ),
        )
        // Pinduoduo's message overview is never a payment, whatever amounts it lists.
        assertTrue(
            PaymentRecognitionPolicy.isKnownNonPaymentScreen(
                "com.xunmeng.pinduoduo", listOf("消息", "物流通知", "您的包裹已签收 实付¥12.00"),
            ),
        )
        // The system package "android" is passed over, and the first payment package in the list
        // is returned.
        assertEquals("com.icbc", PaymentRecognitionPolicy.firstVisiblePaymentPackage(listOf("android", "com.icbc")))
    }
}
