package com.nornelio.nornelio

object SharedPaymentCategoryPatterns {
    /**
     * Longer labels precede their prefix 商品, so a 商品说明 line isn't read as label 商品 with value 说明,
     * and a bare 商品 takes no Han character right after it, so a 商品金额 line is no label.
     * The value follows an optional ASCII or full-width colon, on the same or the next line; group
     * 1 is that value.
     */
    val description = Regex(
        """^(?:商品说明|商品名称|交易说明|交易摘要|业务摘要|付款备注|商品(?!\p{IsHan}))[ \t]*[:：]?[ \t]*(?:\r?\n[ \t]*)?([^\r\n]+)""",
        RegexOption.MULTILINE
    )
    val merchant = Regex(
        """^(?:商户全称|商户名称|商家名称|收款方全称|收款方名称|付款商家|交易对象|对方户名)[ \t]*[:：]?[ \t]*(?:\r?\n[ \t]*)?([^\r\n]+)""",
        RegexOption.MULTILINE
    )
    val hint = Regex(
        """^(?:账单分类|交易分类)[ \t]*[:：]?[ \t]*(?:\r?\n[ \t]*)?([^\r\n]+)""",
        RegexOption.MULTILINE
    )
    /**
     * Matches trailing spaces and arrow or chevron marks, so removing it turns "餐饮美食 >" into the
     * hints key "餐饮美食".
     */
    val hintDecoration = Regex("""[ \t>＞﹥›〉»→]+$""", RegexOption.MULTILINE)
    val ignoredField = Regex(
        """^(?:付款方式|支付方式|交易方式|收款方式|退款方式|收单机构|付款账户|收款账户|对方账户|交易单号|商户单号|订单编号|订单号|创建时间|支付时间|付款时间|交易时间|收款时间|退款时间|账单分类|交易分类)""",
        RegexOption.MULTILINE
    )
    /**
     * Matches a line holding only a label, whose value sits on a later line.
     */
    val fieldOnly = Regex(
        """^(?:付款方式|支付方式|交易方式|收款方式|退款方式|收单机构|付款账户|收款账户|对方账户|交易单号|商户单号|订单编号|订单号|创建时间|支付时间|付款时间|交易时间|收款时间|退款时间|账单分类|交易分类)[ \t]*[:：]?[ \t]*$""",
        RegexOption.MULTILINE
    )
    val promotion = Regex(
        """优惠券|话费券|领取|领券|赢红包|得红包|返红包|森林能量|葵花籽|摇一摇|推荐服务|附近优惠|恭喜|去参与""",
        RegexOption.MULTILINE
    )
    val recommendations = Regex(
        """猜你喜欢|你可能还喜欢|为你推荐|更多推荐|基于本次购买经验""",
        RegexOption.MULTILINE
    )
    /**
     * Lowercase only, so uppercase letters fail to match.
     */
    val asciiKeyword = Regex("""^[a-z0-9]+$""", RegexOption.MULTILINE)
    val delivery = Regex(
        """美团外卖|饿了么|外卖|配送费|打包费|配送完成|订单已送达""",
        RegexOption.MULTILINE
    )
    val footCareMerchant = Regex("""足浴|足疗|足道""", RegexOption.MULTILINE)

    /**
     * Every value here is a key of roots.
     */
    val hints: Map<String, String> = mapOf(
        "餐饮" to "expense-food",
        "餐饮美食" to "expense-food",
        "交通" to "expense-transport",
        "交通出行" to "expense-transport",
        "购物" to "expense-shopping",
        "日用百货" to "expense-shopping",
        "生活缴费" to "expense-home",
        "居住" to "expense-home",
        "医疗健康" to "expense-medical",
        "医疗" to "expense-medical",
        "休闲娱乐" to "expense-entertainment",
        "娱乐" to "expense-entertainment",
        "教育培训" to "expense-education",
        "教育" to "expense-education",
        "旅行" to "expense-travel",
        "宠物" to "expense-pet",
        "育儿" to "expense-childcare"
    )

    val roots: Map<String, String> = mapOf(
        "expense-travel" to "旅行",
        "expense-communication" to "通讯",
        "expense-entertainment" to "娱乐",
        "expense-transport" to "交通",
        "expense-home" to "居住",
        "expense-medical" to "医疗",
        "expense-education" to "教育",
        "expense-food" to "餐饮",
        "expense-social" to "人情",
        "expense-shopping" to "购物",
        "expense-pet" to "宠物",
        "expense-childcare" to "育儿",
        "expense-other" to "其他"
    )
}
