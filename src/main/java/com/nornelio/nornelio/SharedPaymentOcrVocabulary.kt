/*
 * Fixed lookup data for Chinese payment-receipt text: label phrases mapped to field categories,
 * status phrases mapped to a success flag, an alias for a garbled label, and named regular
 * expressions for recognising values.
 */
package com.nornelio.nornelio

internal object SharedPaymentOcrVocabulary {
    /**
     * Keys are exact label phrases; each value is one of date, reference, amount, method, status,
     * text or heading, and 原价 and 优惠 also count as amount labels.
     */
    val fields = mapOf(
        "支付时间" to "date", "付款时间" to "date", "交易时间" to "date", "创建时间" to "date",
        "收款时间" to "date", "转账时间" to "date", "退款时间" to "date", "到账时间" to "date",
        "入账时间" to "date", "记账时间" to "date", "下单时间" to "date", "订单时间" to "date",
        "退款成功时间" to "date", "交易完成时间" to "date",
        "交易单号" to "reference", "商户单号" to "reference", "转账单号" to "reference",
        "付款单号" to "reference", "退款单号" to "reference", "订单编号" to "reference",
        "订单号码" to "reference", "订单号" to "reference", "交易卡号" to "reference",
        "实付金额" to "amount", "支付金额" to "amount", "付款金额" to "amount", "退款金额" to "amount",
        "扣款金额" to "amount", "消费金额" to "amount", "交易金额" to "amount", "转账金额" to "amount",
        "收款金额" to "amount", "到账金额" to "amount", "订单金额" to "amount",
        "商品金额" to "amount", "原始金额" to "amount", "实际支付" to "amount",
        "实际付款" to "amount", "本次支付" to "amount", "本次付款" to "amount",
        "已付金额" to "amount", "实付款" to "amount", "记账金额" to "amount",
        "原价" to "amount", "优惠" to "amount",
        "付款方式" to "method", "支付方式" to "method", "交易方式" to "method",
        "收款方式" to "method", "退款方式" to "method",
        "当前状态" to "status", "退款状态" to "status", "交易状态" to "status", "订单状态" to "status",
        "商户全称" to "text", "商户名称" to "text", "收款方全称" to "text", "付款商家" to "text",
        "收单机构" to "text", "清算机构" to "text", "对方户名" to "text", "对方账户" to "text",
        "交易场所" to "text", "交易摘要" to "text", "业务摘要" to "text", "记账币种" to "text",
        "商品说明" to "text", "转账说明" to "text", "收款方备注" to "text", "付款备注" to "text",
        "账单管理" to "text", "账单分类" to "text", "账单详情" to "heading", "订单详情" to "heading",
        "交易详情" to "heading", "转账详情" to "heading", "红包详情" to "heading",
        "收支详情" to "heading", "明细详情" to "heading", "订单信息" to "heading",
        "支付消息" to "heading",
    )

    /**
     * true marks completed payments, transfers, receipts or refunds; false marks failed,
     * cancelled, closed or still-pending ones, such as 退款处理中.
     */
    val statuses = mapOf(
        "支付成功" to true, "付款成功" to true, "交易成功" to true, "支付完成" to true,
        "付款完成" to true, "交易完成" to true, "扣款成功" to true, "消费成功" to true,
        "转账成功" to true, "转账完成" to true, "收款成功" to true, "到账成功" to true,
        "退款成功" to true, "退款到账" to true, "退款已到账" to true,
        "退款完成" to true, "退款已完成" to true, "转入成功" to true, "转出成功" to true,
        "已存入零钱" to true, "已转入零钱" to true, "已转入零钱通" to true,
        "对方已收钱" to true, "对方已收款" to true, "红包已发送" to true,
        "红包发送成功" to true, "已塞钱进红包" to true, "已退款" to true,
        "已支付" to true, "已收钱" to true, "已收款" to true,
        "支付失败" to false, "付款失败" to false, "交易失败" to false, "转账失败" to false,
        "收款失败" to false, "退款失败" to false, "交易关闭" to false, "订单取消" to false,
        "支付取消" to false, "付款取消" to false, "等待付款" to false, "等待支付" to false,
        "等待收款" to false, "待确认收款" to false, "退款处理中" to false, "未支付" to false,
        "未付款" to false, "待支付" to false, "待付款" to false,
        "未存入零钱" to false, "对方未收钱" to false, "已取消" to false,
    )

    /**
     * Maps a garbled form of a label to the spelling that is a key in fields.
     */
    val aliases = mapOf("收歡方金称" to "收款方全称")

    /**
     * date, reference, amount and statusPhrase anchor only at the start, so trailing text may
     * follow; method matches a keyword anywhere; signedHeading must fill the line, e.g.
     * "-¥12.50元". misreadDecimalZero needs a currency sign, then a run of 0, O, o or circle marks
     * with at least one non-digit, e.g. "¥O.5", grouping sign, run and decimals. reference needs
     * ten or more characters; amount must end at a space, tab or string end. misreadPaidCurrency
     * finds 长 after a 实付款 or 实付金额 label at text start or after a newline, grouping the text on
     * either side.
     */
    val valuePatterns = mapOf(
        "misreadDecimalZero" to Regex(
            """([¥￥][ \t]*)([0Oo〇○]*[Oo〇○][0Oo〇○]*)[ \t]*\.[ \t]*([0-9]{1,2})(?![0-9A-Za-z.])""",
        ),
        "date" to Regex(
            """^\d{4}\s*[年./−–—-]\s*\d{1,2}\s*[月./−–—-]\s*\d{1,2}\s*日?\s*\d{1,2}\s*[:：]\s*\d{1,2}""",
        ),
        "reference" to Regex("""^[A-Za-z0-9][A-Za-z0-9* \t-]{9,}"""),
        "amount" to Regex("""^[+＋﹢\-−－﹣–—]?[ \t]*[¥￥]?[ \t]*\d[\d,]*(?:[ \t]*\.[ \t]*\d{1,2})?(?:[ \t]*元)?(?:[ \t]|$)"""),
        "method" to Regex("""银行|卡|支付|零钱|余额|花呗|白条|月付|现金|人民币|借呗"""),
        "statusPhrase" to Regex(
            """^([一-龥](?:[ \t]*[一-龥])*)([ \t]*(?:[（(].*|[:：]?[ \t]*[¥￥][ \t]*[0-9][0-9,]*(?:[ \t]*\.[ \t]*[0-9]{1,2})?(?:[ \t]*元)?)?)$""",
        ),
        "signedHeading" to Regex("""^[ \t]*[+＋﹢\-−－﹣–—][ \t]*[¥￥]?[ \t]*[0-9][0-9,]*\.[0-9]{2}[ \t]*(?:元)?[ \t]*$"""),
        "misreadPaidCurrency" to Regex(
            """((?:^|\n)[ \t<〈＜く|｜]*实[ \t]*付[ \t]*(?:款|金[ \t]*额)[ \t]*[:：]?[ \t]*(?:\r?\n[ \t]*)?)长([ \t]*[0-9][0-9,]*\.[0-9]{2}[ \t]*(?:元)?[ \t]*)(?=\r?\n|$)""",
        ),
    )
}
