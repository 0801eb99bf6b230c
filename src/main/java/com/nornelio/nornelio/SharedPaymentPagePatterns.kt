/*
 * Holds compiled regular expressions that recognise the text of payment and order screens: bank
 * debit notices and card details, bill pages matched by the alipay patterns, order detail and
 * order list pages, payment message lists and wallet detail pages. The object keeps no mutable
 * state; each Regex is built once, when the object is first accessed, and is only read afterwards.
 * Every pattern is built without options, so ^ and $ bind to the start and end of the whole input,
 * not of each line, and the anchored ones match only a single line or a short block that begins
 * and ends with the shown lines. Amount groups return raw text that may still hold commas and, in
 * several patterns, spaces around the decimal point, so callers must strip these before parsing.
 */
package com.nornelio.nornelio

object SharedPaymentPagePatterns {

    val bankDetail = Regex("收支详情")

    val bankSummary = Regex("""交易摘要\s*[:：]?\s*消费(?:\s|$)""")

    /**
     * Group 1 is the counterparty name, taken from the label's own line or, when the label ends
     * its line, from the next one; using [ \t] instead of \s keeps the label's line break for the
     * optional break group.
     */
    val bankMerchant = Regex("""^\s*对方户名[ \t]*[:：]?[ \t]*(?:\r?\n[ \t]*)?([^\r\n]+)""")

    val bankPending = Regex("处理中|待处理|待付款|待支付|预约|交易失败|交易关闭|已撤销|已取消|未支付")

    val bankDebitNotice = Regex("""^[ \t]*借记卡动账提醒[ \t]*$""")

    val bankDebitDetail = Regex("""^[ \t<〈＜く]*明细[ \t]*$""")

    /**
     * Group 1 is the amount from a heading of two or three lines: the label with the currency in
     * brackets of either width, then 支出, then the amount on the same or the next line; "1,234 .
     * 50" is captured as is.
     */
    val bankDebitNoticeHeading = Regex(
        """^[ \t]*交易金额[ \t]*[（(][ \t]*人民币[ \t]*[）)][ \t]*\r?\n[ \t]*支出[ \t]*(?:\r?\n[ \t]*)?([0-9][0-9,]*[ \t]*\.[ \t]*[0-9]{2})[ \t]*$"""
    )

    val bankDebitDetailHeading = Regex(
        """^[ \t]*支出金额[ \t]*[（(][ \t]*人民币元[ \t]*[）)][ \t]*[:：]?[ \t]*(?:\r?\n[ \t]*)?([0-9][0-9,]*[ \t]*\.[ \t]*[0-9]{2})[ \t]*$"""
    )

    val bankDebitAmount = Regex(
        """^[ \t]*交易金额[ \t]*[:：]?[ \t]*(?:\r?\n[ \t]*)?人民币(?:元)?[ \t]*(?:\r?\n[ \t]*)?([0-9][0-9,]*[ \t]*\.[ \t]*[0-9]{2})[ \t]*$"""
    )

    val bankDebitDirection = Regex("""^[ \t]*动账类型[ \t]*[:：]?[ \t]*(?:\r?\n[ \t]*)?转出[ \t]*$""")

    val bankDebitMerchant = Regex(
        """^[ \t]*对方账户(?:[ \t]*\r?\n[ \t]*)?(?:名称[ \t]*/[ \t]*账号)?[ \t]*[:：]?[ \t]*(?:\r?\n[ \t]*)?([^\r\n]+)"""
    )

    val bankCardDetail = Regex("明细详情")

    val bankCardSummary = Regex("""业务摘要\s*[:：]?\s*消费(?:\s|$)""")

    val bankCardTime = Regex("""记账时间\s*[:：]?\s*\d{4}[-./年]\d{1,2}[-./月]\d{1,2}日?\s+\d{1,2}[:：]\d{2}[:：]\d{2}""")

    /**
     * Finding all matches yields both labelled amounts; the lookahead rejects digits or a dot
     * after two decimals, so "12.345" yields no match rather than "12.34".
     */
    val bankCardAmounts = Regex("""(?:交易金额|记账金额)\s*[:：]?\s*[¥￥]?\s*([0-9][0-9,]*\.[0-9]{2})(?![0-9.])""")

    /**
     * Group 1 is the whole line directly above the 交易场所 label; bankCardMerchantAfter below takes
     * it from after the label instead.
     */
    val bankCardMerchantBefore = Regex("""^([^\r\n]+)\r?\n[ \t]*交易场所""")

    val bankCardMerchantAfter = Regex("""^[ \t]*交易场所[ \t]*[:：]?[ \t]*(?:\r?\n[ \t]*)?([^\r\n]+)""")

    /**
     * Matches text that begins with a card field label, or text that is exactly 消费 or CHN, since
     * those two alternatives end in $.
     */
    val bankCardField = Regex("""^(?:交易(?:时间|卡号|国家|场所|金额|卡余额)|记账(?:时间|金额|币种)|业务摘要|余额|查询完整|消费$|CHN$)""")

    /**
     * Group 1 is a Han character followed by spaces or tabs; the next Han character sits in a
     * lookahead, so each gap in a run like "交 易 成 功" is matched in turn.
     */
    val alipayOcrSpacing = Regex("""([\u4e00-\u9fa5])[ \t]+(?=[\u4e00-\u9fa5])""")

    /**
     * Group 1 is the title line, group 2 the sign (ASCII or full-width plus, or one of several
     * minus and dash forms), group 3 the amount; the third line must read 交易成功, with spaces
     * allowed between its characters.
     */
    val alipaySignedHeading = Regex(
        """^([^\r\n]+)\r?\n\s*([+＋﹢\-−－﹣–—])\s*[¥￥]?\s*([0-9][0-9,]*\.[0-9]{2})[ \t]*(?:元)?\r?\n\s*交\s*易\s*成\s*功[ \t]*$"""
    )

    val alipayWithdrawalFields = Regex("""理由\s*[:：]?\s*自动提现""")

    val alipayMerchantFields = Regex("""付款方式\s*[:：]?\s*花呗""")

    val alipayCreatedDate = Regex("""创建时间\s*[:：]?\s*\d{4}[-./年]\d{1,2}[-./月]\d{1,2}日?\s+\d{1,2}[:：]\d{2}[:：]\d{2}""")

    val alipayDetail = Regex("账单详情")

    val alipayPaymentStatus = Regex("""^[ \t]*(?:支付成功|付款成功|交易成功)[ \t]*$""")

    val alipayExpenseHeading = Regex(
        """^[ \t]*(支出)[ \t]*[¥￥]?[ \t]*([0-9][0-9,]*[ \t]*\.[ \t]*[0-9]{2})[ \t]*(?:元)?[ \t]*$"""
    )

    val alipayRefundFields = Regex("""退款方式\s*[:：]?\s*\S+""")

    val alipayRefundHeading = Regex(
        """^([^\r\n]+)\r?\n\s*[+＋﹢]?[ \t]*[¥￥]?[ \t]*([0-9][0-9,]*[ \t]*\.[ \t]*[0-9]{2})[ \t]*(?:元)?\r?\n\s*(?:退款成功|退款到账|退款已到账|退款完成|退款已完成)[ \t]*$"""
    )

    val alipayDebitFields = Regex("""付款方式\s*[:：]?\s*支付宝""")

    /**
     * Stricter than the signed and refund headings: no sign is allowed and the amount may hold no
     * spaces around the dot.
     */
    val alipayDebitHeading = Regex(
        """^([^\r\n]+)\r?\n[ \t]*[¥￥]?([0-9][0-9,]*\.[0-9]{2})[ \t]*(?:元)?\r?\n[ \t]*交易成功[ \t]*$"""
    )

    val alipayNonDebit = Regex("退款|退回|收入|收款成功|到账|转账|待支付|待付款|交易关闭|支付失败")

    val orderContext = Regex("""订单(?:详情|信息|编号|号码|号|已完成|待付款|待支付|已取消)|交易快照|商品快照|已购规格|合计补贴价|团购详情|团购券|券号|展开团购券|已使用\s*[（(]""")

    val douyinVoucherHeading = Regex(
        """^[ \t<〈＜く]*(?:[Vv][ \t]*)?交易成功[ \t]*(?:60|6D)?[ \t]*$"""
    )

    val douyinVoucherStores = Regex("""适用门店[ \t]*[（(][ \t]*\d+[ \t]*家[）)]""")

    /**
     * The lookahead keeps 全部订单 from matching when 信息 or 详情 follows, which is a detail heading
     * rather than a list.
     */
    val orderListHeading = Regex("""我的订单|全部订单(?![ \t]*(?:信息|详情))|订单列表|我的购买""")

    val jdOrderListHeading = Regex("""搜索[ \t]*我的订单""")

    val meituanOrderListUi = Regex("常购|领神[券劵]")

    /**
     * [\s\S]* spans lines, so all three pieces must appear in this order anywhere in the text,
     * with a consumption date in a year starting 20.
     */
    val meituanGroupOrderCard = Regex("""多店可用[\s\S]*消费时间\s*[:：]?\s*20\d{2}[-./年]\d{1,2}[-./月]\d{1,2}日?[\s\S]*再来一单""")

    val meituanOrderListPaidStatus = Regex("已完成|交易成功|交易完成|待消费|待使用|待到店使用|待评价")

    val orderItemActions = Regex("分享商品\\s*再买一单\\s*申请退款")

    /**
     * Group 1 is a lazy run of 2 to 80 characters, so trailing spaces before the 直播中 marker are
     * left out.
     */
    val orderGroupedMerchant = Regex(
        """^[ \t]*([^\r\n]{2,80}?)[ \t]*四?[ \t]*(?:\r?\n[ \t]*)?直播中[ \t]*[>＞›〉»]*[ \t]*$"""
    )

    /**
     * Label, currency sign and number may each sit on their own line; "实付\n¥\n88" gives group 1
     * "88", while "实付 12.345" and "实付 12%" give no match because the lookahead rejects every
     * shorter split.
     */
    val orderFooterPaidTotal = Regex(
        """^[ \t]*实付(?:款|金额)?[ \t]*[:：]?[ \t]*(?:\r?\n[ \t]*)?[¥￥]?[ \t]*(?:\r?\n[ \t]*)?([0-9][0-9,]*(?:\.[0-9]{1,2})?)(?![0-9.%％])[ \t]*(?:元)?[ \t]*$"""
    )

    val orderOnlinePaidTotal = Regex("""在线支付\s*[:：]?\s*[¥￥]\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)(?![0-9.%％])""")

    /**
     * Group 1 is the currency and integer part, group 2 the separated decimals; "¥12 .50" gives
     * "¥12" and ".50".
     */
    val orderCurrencyDecimalSpacing = Regex("""([¥￥][ \t]*[0-9][0-9,]*)[ \t]+(\.[0-9]{1,2})(?![0-9.])""")

    /**
     * The lookahead requires the line after 在线支付 to name a lodging; group 1 takes 2 to 80
     * characters of it without trailing arrow marks, and that line must end the input.
     */
    val orderOnlineMerchant = Regex(
        """在线支付[^\r\n]*\r?\n[ \t]*(?=[^\r\n]*(?:酒店|宾馆|旅馆|民宿))([^\r\n>＞›〉»]{2,80})[>＞›〉»]*[ \t]*$"""
    )

    val jdOrderListCompleted = Regex("""(?:^|[\r\n \t])(?:完成|充值成功)[ \t]*(?:$|[\r\n])""")

    /**
     * Matches only a quantity of exactly one, since 件 must follow the 1; "共12件" does not match.
     */
    val jdOrderListQuantity = Regex("""(?:^|[ \t\r\n])共[ \t]*1[ \t]*件(?:$|[ \t\r\n])""")

    val jdOrderListPrice = Regex("""(?:^|[ \t])[¥￥][ \t]*(?:\r?\n[ \t]*)?([0-9][0-9,]*(?:\.[0-9]{1,2})?)(?![0-9.%％])""")

    val paymentMessageList = Regex("""支付消息""")

    val wechatPaymentMessageHeading = Regex(
        """^[ \t<〈＜く]*微信支付[ \t]*(?:[QqO〇○0][^\r\n]{0,3})?[ \t]*$"""
    )

    val wechatPaymentMessageMethod = Regex("""^[ \t]*使用([^\r\n]{1,48})支付[ \t]*$""")

    /**
     * Group 1 is the optional time line, group 2 the merchant line, group 3 the payment method,
     * group 4 the amount; the block must end with the 账单详情 or 交易详情 line.
     */
    val wechatPaymentMessageCard = Regex(
        """^[ \t]*(?:((?:(?:今天|昨天|前天|星期[一二三四五六日天—-]|周[一二三四五六日天]|(?:20\d{2}[-./年])?\d{1,2}[-./月]\d{1,2}日?)[ \t]*)?\d{1,2}[:：]\d{2}(?:[:：]\d{2})?)[ \t]*\r?\n[ \t]*)?([^\r\n]{1,80})\r?\n[ \t]*使用([^\r\n]{1,48})支付[ \t]*\r?\n[ \t]*(?:[¥￥Yy][ \t]*(?:\r?\n[ \t]*)?)?([0-9][0-9,]*\.[0-9]{2})[ \t]*(?:元)?[ \t]*\r?\n[ \t]*(?:账单|交易)详情[ \t]*[>＞›〉»]*[ \t]*$"""
    )

    /**
     * The middle alternative is unanchored, so any text holding a yen sign or a colon matches when
     * searched, besides whole-line labels and digit-only dates.
     */
    val wechatPaymentMessageUi = Regex(
        """^(?:微信支付|我的账单|支付服务|优惠|过期提醒设置|账单详情|交易详情|使用.*支付)$|[¥￥:：]|^\d+(?:[./ -]\d+)*$"""
    )

    val paymentMessageStatus = Regex(
        """^[ \t]*(?:支付成功|付款成功|退款成功|退款到账|转入成功|转出成功|收款成功|到账成功|交易成功|付款失败|支付失败|退款处理中)[ \t]*$"""
    )

    /**
     * The day part is required and the time optional: "昨天 14:05" matches, "14:05" alone does not.
     */
    val paymentMessageDate = Regex(
        """^(?:今天|昨天|前天|星期[一二三四五六日天—-]|周[一二三四五六日天]|(?:20\d{2}[-./年])?\d{1,2}[-./月]\d{1,2}日?)(?:[ \t]*\d{1,2}[:：]\d{2}(?:[:：]\d{2})?)?$"""
    )

    val paymentMessageIncomeHeading = Regex(
        """^[ \t]*(?:到账成功|收款成功)[ \t]*(?:\r?\n[ \t]*)*[¥￥Yy][ \t]*(?:\r?\n[ \t]*)*([0-9][0-9,]*\.[0-9]{2})[ \t]*$"""
    )

    /**
     * Same as paymentSuccessHeading but also accepts Y or y as the currency sign.
     */
    val paymentMessageSuccessHeading = Regex(
        """^[ \t]*(?:支付成功|付款成功)[ \t]*[:：]?[ \t]*(?:\r?\n[ \t]*)*(?:(?![^\r\n]*(?:优惠|领取|红包|能量|奖励|成功|失败|金额|方式|完成|返回|首页|收款|转账|退款|合计|总计|实付))(?=[^\r\n]*[一-龥])[A-Za-z一-龥·（）()0-9 \t-]{2,48}\r?\n[ \t]*)?(?:[¥￥Yy][ \t]*(?:\r?\n[ \t]*)*|(?=[0-9][0-9,]*\.[0-9]{2}(?![0-9.])))([0-9][0-9,]*(?:\.[0-9]{1,2})?)[ \t]*(?:元)?[ \t]*$"""
    )

    val paymentMessageUi = Regex("""支付消息|服务消息|查看详情|付款方式|慢慢记账|本月支出|月统计支出|全部会话|消息盒子""")

    val paymentMessageMerchantSuffix = Regex("""[ \t]*[•·。.…⋯]+[ \t]*$""")

    val paymentMessageMethod = Regex("""付款方式\s*[:：]?\s*([^\r\n]+)""")

    val paymentMessageMethodLabel = Regex("""^付款方式[ \t]*[:：]?$""")

    /**
     * Group 1 is lazy, so it stops before the spaces ahead of the status in group 2; "ABC 待收货"
     * gives "ABC" and "待收货", and "交易完成" gives an empty group 1.
     */
    val orderListStatus = Regex(
        """^([^\r\n]*?)[ \t]*(运输中|派件中|充值到账|充值成功|待提货(?:[ \t]*[（(][^\r\n）)]*[）)])?|待取件|打包中|待收货|待发货|待消费|待使用|待到店使用|待评价|已签收|已完成|交易成功|交易完成|交易已取消|已取消|交易关闭|待付款|待支付|已退款|退款成功|完成)[ \t]*$"""
    )

    val orderListHeaderDate = Regex("""[ \t]*\d{1,2}[./-]\d{1,2}[ \t]*$""")

    /**
     * The paid label may be preceded by optional badges and an item count; group 1 is the number
     * with at most two decimals.
     */
    val orderListTotal = Regex(
        """(?:^|[ \t])(?:[¥￥][ \t]*)?(?:含运费险服务[ \t]*)?(?:[券置器\u56a3][ \t]*)?(?:先用后付[ \t]*)?(?:共[ \t]*\d+[ \t]*(?:件商品|个商品|件)[ \t]*)?(?:实付(?:款|金额)?|实际支付|实际付款|合计(?:实付)?)[ \t]*[:：]?[ \t]*(?:\r?\n[ \t]*)?[¥￥]?[ \t]*(?:\r?\n[ \t]*)?([0-9][0-9,]*(?:\.[0-9]{1,2})?)(?![0-9.%％])"""
    )

    val orderListAction = Regex("""确认收货|确认提货|查看物流|再次购买|申请退款""")

    val orderListNonMerchant = Regex(
        """^(?:全部|我的订单|全部订单|订单列表|我的购买|待付款|待支付|拼团中|拼单中|打包中|待收货|待发货|待评价|已签收|已完成|待取件|派件中|运输中|评价|更多|查看物流|确认收货|确认提货|再次购买|申请退款|订单已确认|实付|合计|共\d|[x×]\s*\d|[¥￥]|\d|返回|搜索)"""
    )

    val orderListShopBadge = Regex("""回头客好店[!！]?|国庆优惠""")

    /**
     * Matches a leading 自营, a leading run of two or more bars, or a badge word followed by a
     * space, an arrow mark or the end.
     */
    val orderListMerchantBadge = Regex(
        """^自营|^[Ww]?[|｜]{2,}[ \t]*|[ \t]*(?:品牌认证|品牌|多店可用)(?=[ \t>＞›〉»]|$)"""
    )

    val orderListStandaloneBadge = Regex("""^(?:品牌认证|品牌|官方旗舰|旗舰店|多店可用)$""")

    val orderListDeferred = Regex("""先用后付""")

    val orderListCharged = Regex("""已扣款|扣款成功|付款成功|支付成功|已支付|充值到账|已从[^\r\n]{1,64}付款[ \t]*[¥￥]""")

    val orderDeferredCompleted = Regex("""交易成功|交易完成|已完成|已签收|已收货|待评价""")

    val unpaid = Regex("""已取消|订单取消|超时未支付|未支付|待支付|待付款|等待付款|立即支付|确认收货后付款|货到付款|交易关闭|支付失败|付款失败""")

    val orderFulfillment = Regex("""商品准备中|商家准备中|制作中|待接单|等待商家接单|商家已发货|待配送|配送中|已送达""")

    val orderItemDetails = Regex("""规格\s*[:：]|单价\s*[:：]|数量\s*[:：]|加购物车""")

    val orderPurchasedItem = Regex("""已购规格|该规格补贴价|合计补贴价""")

    val orderCollapsedSnapshot = Regex(
        """商品快照[^\r\n]*(?:\r?\n[ \t]*)?展开[ \t]*[√vV∨⌄﹀>＞›〉»]*"""
    )

    val orderCompletedHeading = Regex(
        """(?:^|[\r\n])[ \t<〈＜く]*(?:[✓✔√0〇○O][ \t]*)?完成[ \t]*(?:$|[\r\n])"""
    )

    val orderUiText = Regex(
        """商品准备中|商家准备中|制作中|待接单|等待商家接单|待配送|配送中|已送达|(?:预计|计划|预约|准备|分钟).*送达|收货地址|预约配送|配送时间|规格\s*[:：]|单价\s*[:：]|数量\s*[:：]|加购物车|再来一单|取消订单|催单|修改订单|慢必赔|歉意券"""
    )

    val groceryMerchant = Regex("小象超市|小象购物|美团买菜|盒马(?:鲜生)?")

    val orderPaidTotal = Regex(
        """(?:支付优惠后实付|实际支付金额|实际付款金额|实付金额|实付款(?:\s*(?:共减\s*[¥￥]?\s*[0-9][0-9,]*(?:\.[0-9]{1,2})?\s*)?合计)?|实际支付|实际付款|实付总额|订单实付(?:金额)?|用户实付|付款总额|支付总额|先用后付[ \t]*实付)\s*[:：]?\s*[¥￥]?\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)(?![0-9.%％])"""
    )

    val orderSummaryTotal = Regex(
        """(?:^|[\r\n])[ \t]*(?:(?:微信[ \t]*)?先用后付[ \t]*)?(?:共[ \t]*\d+[ \t]*(?:件商品|个商品|件)[ \t]*)?(?:共减\s*[¥￥]?\s*[0-9][0-9,]*(?:\.[0-9]{1,2})?\s*)?(?:合计(?:金额|实付)?|总计(?:金额)?)\s*[:：]?\s*[¥￥]?\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)(?![0-9.%％])"""
    )

    val settled = Regex(
        """交易完成|交易成功|支付成功|付款成功|充值成功|已支付|已完成|已消费|已使用|已到店消费|待消费|待使用|待到店使用|待收货|待发货|待提货|待取件|打包中|待评价|已签收|本单\d+分钟送达|已送达"""
    )

    /**
     * The (?!价) lookahead keeps 实付价, a price label, from being read as the paid amount.
     */
    val paidAmount = Regex(
        """(?:支付优惠后实付|实际支付金额|实际付款金额|实付金额|实付款(?:\s*(?:共减\s*[¥￥]?\s*[0-9][0-9,]*(?:\.[0-9]{1,2})?\s*)?合计)?|实际支付|实际付款|实付)(?!价)\s*[:：]?\s*[¥￥]?\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)(?![0-9.%％])"""
    )

    /**
     * Group 1 starts with a letter or digit and runs for at least ten characters, and may take
     * spaces, tabs and hyphens, including trailing ones.
     */
    val reference = Regex(
        """(?:订单编号|订单号码|订单号|订单详情\s*单号|券号)\s*[:：]?\s*([A-Za-z0-9][A-Za-z0-9 \t-]{9,})"""
    )

    /**
     * Groups 1 to 6 are year, month, day, hour, minute and an optional second, which is null when
     * absent; the final lookahead keeps a longer time from being cut short.
     */
    val paymentDate = Regex(
        """(?:支付时间|付款时间|交易时间)\s*[:：]?\s*(\d{4})\s*[年./-]\s*(\d{1,2})\s*[月./-]\s*(\d{1,2})\s*日?\s*(\d{1,2})\s*[:：]\s*(\d{1,2})(?:\s*[:：]\s*(\d{1,2}))?(?![\d:：])"""
    )

    val recommendations = Regex("你可能还喜欢|猜你喜欢|为你推荐|基于本次购买经验|本店更多团购|展开更多订单|我的常购|搭配推荐")

    val paymentSuccessDirectHeading = Regex(
        """^[ \t]*(?:支付成功|付款成功)[ \t]*[:：]?[ \t]*(?:\r?\n[ \t]*)*(?:[¥￥][ \t]*(?:\r?\n[ \t]*)*|(?=[0-9][0-9,]*\.[0-9]{2}(?![0-9.])))([0-9][0-9,]*(?:\.[0-9]{1,2})?)[ \t]*(?:元)?[ \t]*$"""
    )

    /**
     * An optional merchant line of 2 to 48 characters must hold a Han character and none of the
     * listed words; the amount needs a yen sign or two decimals, so "支付成功\n12.00" matches and
     * "支付成功\n12" does not.
     */
    val paymentSuccessHeading = Regex(
        """^[ \t]*(?:支付成功|付款成功)[ \t]*[:：]?[ \t]*(?:\r?\n[ \t]*)*(?:(?![^\r\n]*(?:优惠|领取|红包|能量|奖励|成功|失败|金额|方式|完成|返回|首页|收款|转账|退款|合计|总计|实付))(?=[^\r\n]*[一-龥])[A-Za-z一-龥·（）()0-9 \t-]{2,48}\r?\n[ \t]*)?(?:[¥￥][ \t]*(?:\r?\n[ \t]*)*|(?=[0-9][0-9,]*\.[0-9]{2}(?![0-9.])))([0-9][0-9,]*(?:\.[0-9]{1,2})?)[ \t]*(?:元)?[ \t]*$"""
    )

    val paymentSuccessMerchantBefore = Regex(
        """^[ \t]*(?:支付成功|付款成功)[ \t]*[:：]?[ \t]*\r?\n[ \t]*((?![^\r\n]*(?:优惠|领取|红包|能量|奖励|成功|失败|金额|方式|完成|返回|首页|收款|转账|退款|合计|总计|实付))(?=[^\r\n]*[一-龥])[A-Za-z一-龥·（）()0-9 \t-]{2,48})\r?\n[ \t]*(?:[¥￥][ \t]*(?:\r?\n[ \t]*)*)?[0-9][0-9,]*\.[0-9]{1,2}[ \t]*(?:元)?[ \t]*$"""
    )

    /**
     * Group 1 is the line just above the 交易方式 label, which may carry a trailing amount that is not
     * captured.
     */
    val paymentSuccessMerchantAfter = Regex(
        """^[ \t]*((?![^\r\n]*(?:优惠|领取|红包|能量|奖励|成功|失败|金额|方式|完成|返回|首页|收款|转账|退款|合计|总计|实付))(?=[^\r\n]*[一-龥])[A-Za-z一-龥·（）()0-9 \t-]{2,48})[ \t]*(?:[¥￥][ \t]*[0-9][0-9,]*\.[0-9]{1,2})?[ \t]*\r?\n[ \t]*交易方式"""
    )

    val paymentSuccessWechat = Regex("摇一摇有优惠[\\s\\S]*点击领取优惠")

    val paymentSuccessAlipay = Regex("获得森林能量|花呗|余额宝|集分宝")

    val paymentSuccessPromotion = Regex(
        "盒马津贴|追加商品|获得森林能量|恭喜中奖|团购天天抢|摇一摇有优惠|点击领取优惠"
    )

    val merchantPromotion = Regex(
        "碰一下(?:立减|有优惠|享优惠|领券)|摇一摇有优惠|点击领取优惠|^(?:支付奖励|推荐服务|立即领取|去领取|领取优惠|优惠详情|优惠金额|本单优惠|本次优惠|已优惠|共优惠)|^(?:(?:随机|最高|单单|笔笔|支付|付款|扫码)?(?:立减|满减|减免|抵扣|返现))(?:[¥￥0-9:：\\-—－]|$)"
    )

    /**
     * Group 1 is the sign and group 2 the amount; the number class allows a leading comma.
     */
    val signedAmount = Regex(
        """^\s*([+＋﹢\-−－﹣–—])\s*[¥￥]?\s*([0-9,]+\.[0-9]{2})\s*(?:元)?\s*$"""
    )

    val walletFields = Regex("当前状态|退款状态|付款商家")

    val walletDetailField = Regex(
        """^[ \t]*(?:当前状态|退款状态|付款商家|收款方式|原价|优惠|余额|退款记录|支付时间|付款时间|转账时间|收款时间|退款时间|商品|商户全称|收单机构|支付方式|交易单号|商户单号)"""
    )

    /**
     * Group 1 holds the optional sign and is empty when none is present; group 2 is the amount,
     * possibly with spaces around the dot.
     */
    val walletHeadingAmount = Regex(
        """^[ \t]*([+＋﹢\-−－﹣–—一]?)[ \t]*(?:\r?\n[ \t]*)?[¥￥]?[ \t]*([0-9][0-9,]*[ \t]*\.[ \t]*[0-9]{2})[ \t]*(?:元)?[ \t]*$"""
    )

    val walletMerchantDebit = Regex(
        """当前状态\s*[:：]?\s*(?:支付成功|已退款\s*[（(]\s*[¥￥]?\s*[0-9][0-9,]*\s*\.\s*[0-9]{2}\s*[）)])"""
    )

    val walletContext = Regex("财付通|微信|转账单号|付款单号|退款单号|付款商家|收单机构|红包详情")

    /**
     * Whitespace is allowed between every character of the phrase.
     */
    val merchantRefundHelp = Regex(
        "可\\s*在\\s*支\\s*持\\s*的\\s*商\\s*户\\s*扫\\s*码\\s*退\\s*款"
    )

    val walletTime = Regex("支付时间|付款时间|交易时间|收款时间|到账时间|转账时间|退款时间")

    val walletReference = Regex("交易单号|商户单号|转账单号|付款单号|退款单号")

    /**
     * Both 已 and 己 are accepted after 当前状态.
     */
    val walletIncome = Regex(
        "当前状态[已己]收钱|当前状态[已己]收款|当前状态[已己]存入零钱|当前状态[已己]转入零钱|收款成功|到账成功"
    )

    val walletExpense = Regex("当前状态支付成功|当前状态对方[已己]收钱|当前状态对方[已己]收款|当前状态已退款|支付成功|付款成功")

    /**
     * Matches a leading transfer label, an optional dash, then a direction word such as 来自 or 给.
     */
    val counterpartyPrefix = Regex("^(?:商家转账|二维码收款|微信红包|转账|扫二维码付款)[-－—]?(?:来自|转给|发给|给)")
}
