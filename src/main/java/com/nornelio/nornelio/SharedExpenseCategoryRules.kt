/*
 * Maps keywords from payment text to expense categories through one fixed, ordered table. Each
 * Rule pairs an AutomaticPaymentCategory with the keyword strings that point to it. The table is
 * built once, when the object is first accessed, and is exposed as a read-only List. Specific
 * subcategories come first, grouped by their first argument, and a few broad fallback rules close
 * the list. In each fallback rule, the third and fourth arguments repeat the first and second. No
 * matching logic lives here: callers read the rules and decide how a text is tested and which rule
 * wins when several match.
 */
package com.nornelio.nornelio

/**
 * A Kotlin object gives one shared instance, so every caller sees the same table. The property is
 * a val built with listOf, and nothing here mutates it afterwards. Editing a rule therefore
 * changes categorisation for all users of this object at once.
 */
object SharedExpenseCategoryRules {
    /**
     * Rules sharing a first argument also share the second, for example "expense-food" with "餐饮",
     * while the third and fourth name the subcategory. Numeric suffixes skip values (communication
     * 0, 1, 4; childcare 0 to 3, 6, 7), so they are not list positions. Keywords overlap across
     * rules. "餐饮" sits in both 其他餐饮 and the closing 餐饮 rule. "美团买菜" (日用百货) contains "买菜" (the 买菜
     * rule). Which category a text gets then depends on the caller's matching and on this order.
     * Latin keywords appear in both casings ("Steam"/"steam", "ETC"/"etc"), so each casing has an
     * entry of its own. Adding a keyword to an earlier rule can take text away from a later one.
     */
    val rules: List<Rule> = listOf(
        Rule(
            AutomaticPaymentCategory("expense-travel", "旅行", "expense-travel-0", "住宿"),
            listOf("酒店", "宾馆", "民宿", "住宿", "客房", "全季酒店", "亚朵", "如家", "汉庭", "维也纳酒店")
        ),
        Rule(
            AutomaticPaymentCategory("expense-travel", "旅行", "expense-travel-1", "门票"),
            listOf("景区", "景点", "景区门票", "景点门票", "旅行团", "旅游团")
        ),
        Rule(
            AutomaticPaymentCategory("expense-communication", "通讯", "expense-communication-0", "话费"),
            listOf("话费", "手机充值", "手机缴费", "话费充值", "中国移动", "中国联通", "中国电信")
        ),
        Rule(
            AutomaticPaymentCategory("expense-communication", "通讯", "expense-communication-1", "宽带"),
            listOf("宽带", "固话", "流量包", "上网费")
        ),
        Rule(
            AutomaticPaymentCategory("expense-communication", "通讯", "expense-communication-4", "邮寄快递"),
            listOf("快递", "邮费", "邮政", "顺丰", "中通", "圆通", "申通", "韵达")
        ),
        Rule(
            AutomaticPaymentCategory("expense-entertainment", "娱乐", "expense-entertainment-subscription", "会员订阅"),
            listOf(
                "会员充值",
                "充值会员",
                "会员续费",
                "开通会员",
                "自动续费",
                "连续包月",
                "连续包年",
                "订阅",
                "视频会员",
                "音乐会员",
                "网盘会员",
                "爱奇艺",
                "腾讯视频",
                "优酷会员",
                "哔哩哔哩大会员",
                "网易云音乐",
                "QQ音乐",
                "百度网盘"
            )
        ),
        Rule(
            AutomaticPaymentCategory("expense-entertainment", "娱乐", "expense-entertainment-game", "游戏"),
            listOf("游戏充值", "游戏点券", "游戏币", "王者荣耀", "和平精英", "Steam", "steam")
        ),
        Rule(
            AutomaticPaymentCategory("expense-entertainment", "娱乐", "expense-entertainment-movie", "电影演出"),
            listOf("电影院", "电影票", "演唱会", "音乐会", "剧院", "演出票", "电影", "猫眼", "淘票票", "大麦网")
        ),
        Rule(
            AutomaticPaymentCategory("expense-entertainment", "娱乐", "expense-entertainment-sport", "运动健身"),
            listOf("健身房", "健身卡", "游泳馆", "羽毛球", "篮球馆", "运动场馆", "健身年卡", "健身月卡", "游泳年卡", "运动会馆")
        ),
        Rule(
            AutomaticPaymentCategory("expense-transport", "交通", "expense-transport-public", "公交地铁"),
            listOf("地铁", "公交", "公共交通", "乘车码", "一卡通", "轨道交通", "公交月卡", "地铁月票", "哈啰单车", "美团单车", "青桔单车")
        ),
        Rule(
            AutomaticPaymentCategory("expense-transport", "交通", "expense-transport-taxi", "打车"),
            listOf("滴滴", "网约车", "出租车", "打车", "快车", "专车", "滴滴出行", "高德打车", "曹操出行", "T3出行", "首汽约车")
        ),
        Rule(
            AutomaticPaymentCategory("expense-transport", "交通", "expense-transport-fuel", "加油充电"),
            listOf("加油", "充电桩", "充电站", "中国石油", "中国石化")
        ),
        Rule(
            AutomaticPaymentCategory("expense-transport", "交通", "expense-transport-parking", "停车过路"),
            listOf("停车费", "停车场", "高速通行费", "ETC", "etc", "过路费")
        ),
        Rule(
            AutomaticPaymentCategory("expense-transport", "交通", "expense-transport-train", "高铁火车"),
            listOf("高铁", "火车票", "铁路12306", "12306", "动车票")
        ),
        Rule(
            AutomaticPaymentCategory("expense-transport", "交通", "expense-transport-flight", "机票"),
            listOf("机票", "航空", "航班")
        ),
        Rule(
            AutomaticPaymentCategory("expense-transport", "交通", "expense-transport-maintenance", "维修保养"),
            listOf("汽车维修", "汽车保养", "洗车", "轮胎", "途虎养车", "汽车美容", "汽车配件")
        ),
        Rule(
            AutomaticPaymentCategory("expense-home", "居住", "expense-home-utilities", "水电燃气"),
            listOf("水费", "电费", "燃气费", "天然气费", "生活缴费", "国家电网", "南方电网", "自来水", "燃气缴费")
        ),
        Rule(
            AutomaticPaymentCategory("expense-home", "居住", "expense-home-rent", "房租房贷"),
            listOf("房租", "房贷", "租金")
        ),
        Rule(
            AutomaticPaymentCategory("expense-home", "居住", "expense-home-property", "物业维修"),
            listOf("物业费", "物业管理", "家电维修", "房屋维修")
        ),
        Rule(
            AutomaticPaymentCategory("expense-home", "居住", "expense-home-furniture", "家具家装"),
            listOf("家具", "家装", "装修", "建材")
        ),
        Rule(
            AutomaticPaymentCategory("expense-medical", "医疗", "expense-medical-0", "药品"),
            listOf(
                "药房",
                "药店",
                "大药房",
                "购药",
                "药品",
                "阿莫西林",
                "布洛芬",
                "感冒药",
                "处方药",
                "非处方药",
                "美团买药"
            )
        ),
        Rule(
            AutomaticPaymentCategory("expense-medical", "医疗", "expense-medical-1", "门诊"),
            listOf("挂号", "门诊", "诊所")
        ),
        Rule(
            AutomaticPaymentCategory("expense-medical", "医疗", "expense-medical-2", "住院"),
            listOf("住院", "住院费")
        ),
        Rule(
            AutomaticPaymentCategory("expense-medical", "医疗", "expense-medical-3", "体检"),
            listOf("体检", "健康检查")
        ),
        Rule(
            AutomaticPaymentCategory("expense-medical", "医疗", "expense-medical", "医疗"),
            listOf("医院", "诊间支付", "诊间缴费")
        ),
        Rule(
            AutomaticPaymentCategory("expense-education", "教育", "expense-education-0", "学费"),
            listOf("学费", "学校缴费", "校园缴费")
        ),
        Rule(
            AutomaticPaymentCategory("expense-education", "教育", "expense-education-1", "书籍"),
            listOf("书店", "图书", "绘本", "教材", "电子书", "新华书店", "购书", "图书购买")
        ),
        Rule(
            AutomaticPaymentCategory("expense-education", "教育", "expense-education-2", "课程"),
            listOf("课程", "培训", "网课", "补习", "辅导班")
        ),
        Rule(
            AutomaticPaymentCategory("expense-education", "教育", "expense-education-3", "考试"),
            listOf("考试费", "报名费", "考务费")
        ),
        Rule(
            AutomaticPaymentCategory("expense-food", "餐饮", "expense-food-delivery", "外卖"),
            listOf(
                "外卖",
                "美团订单",
                "饿了么",
                "特价外卖团购",
                "打包费",
                "配送费",
                "用户配送费",
                "放心吃",
                "商家赠送"
            )
        ),
        Rule(
            AutomaticPaymentCategory("expense-food", "餐饮", "expense-food-drink", "饮品"),
            listOf("咖啡", "奶茶", "茶饮", "果汁", "瑞幸", "星巴克", "蜜雪冰城", "古茗", "霸王茶姬", "茶百道", "喜茶", "奈雪", "沪上阿姨", "甜啦啦", "幸运咖", "库迪")
        ),
        Rule(
            AutomaticPaymentCategory("expense-food", "餐饮", "expense-food-snack", "零食"),
            listOf("零食", "坚果", "薯片", "糖果", "巧克力", "赵一鸣")
        ),
        Rule(
            AutomaticPaymentCategory("expense-food", "餐饮", "expense-food-grocery", "买菜"),
            listOf("买菜", "生鲜", "菜市场", "蔬菜", "水果店", "水果", "鲜肉", "水产", "多多买菜", "果果优选", "百果园", "钱大妈")
        ),
        Rule(
            AutomaticPaymentCategory("expense-food", "餐饮", "expense-food-other", "其他餐饮"),
            listOf(
                "餐厅",
                "饭店",
                "餐饮",
                "小吃",
                "火锅",
                "烧烤",
                "面馆",
                "麻辣烫",
                "麻辣香锅",
                "麦当劳",
                "肯德基",
                "沙县小吃",
                "兰州拉面",
                "牛肉面",
                "螺蛳粉",
                "米线",
                "米粉",
                "米皮",
                "饺子",
                "包子",
                "汤包",
                "快餐",
                "盖浇饭",
                "自助餐",
                "烤肉",
                "汉堡",
                "披萨",
                "炸鸡",
                "海底捞",
                "必胜客",
                "早餐",
                "午餐",
                "晚餐"
            )
        ),
        Rule(
            AutomaticPaymentCategory("expense-social", "人情", "expense-social-1", "礼物"),
            listOf("礼物", "礼品", "鲜花")
        ),
        Rule(
            AutomaticPaymentCategory("expense-social", "人情", "expense-social-4", "慈善捐赠"),
            listOf("捐款", "捐赠", "慈善", "公益")
        ),
        Rule(
            AutomaticPaymentCategory("expense-shopping", "购物", "expense-shopping-clothes", "衣服鞋包"),
            listOf("服装", "女装", "男装", "鞋", "箱包", "衣服", "运动鞋", "羽绒服", "优衣库", "迪卡侬服装")
        ),
        Rule(
            AutomaticPaymentCategory("expense-shopping", "购物", "expense-shopping-daily", "日用百货"),
            listOf(
                "超市",
                "便利店",
                "百货",
                "日用品",
                "生活用品",
                "洗衣液",
                "洗衣粉",
                "卫生纸",
                "抽纸",
                "挂抽",
                "湿巾",
                "垃圾袋",
                "牙膏",
                "盒马",
                "小象购物",
                "美团买菜",
                "永辉",
                "沃尔玛",
                "山姆会员商店",
                "大润发",
                "全家便利",
                "罗森",
                "711便利"
            )
        ),
        Rule(
            AutomaticPaymentCategory("expense-shopping", "购物", "expense-shopping-digital", "数码家电"),
            listOf("手机商城", "购买手机", "电脑", "数码", "家电", "电器", "笔记本电脑", "充电器", "数据线", "耳机", "电冰箱", "洗衣机")
        ),
        Rule(
            AutomaticPaymentCategory("expense-shopping", "购物", "expense-shopping-beauty", "美妆护理"),
            listOf("美妆", "护肤", "化妆品", "美容", "理发", "洗发水", "护发素", "防晒霜", "口红", "洗面奶", "美发", "剪发")
        ),
        Rule(
            AutomaticPaymentCategory("expense-pet", "宠物", "expense-pet-0", "宠物食品"),
            listOf("猫粮", "狗粮", "宠物食品", "宠物零食", "猫罐头")
        ),
        Rule(
            AutomaticPaymentCategory("expense-pet", "宠物", "expense-pet-1", "宠物用品"),
            listOf("猫砂", "宠物用品", "猫抓板", "宠物玩具")
        ),
        Rule(
            AutomaticPaymentCategory("expense-pet", "宠物", "expense-pet-2", "宠物医疗"),
            listOf("宠物医院", "动物医院", "宠物疫苗", "宠物驱虫")
        ),
        Rule(
            AutomaticPaymentCategory("expense-pet", "宠物", "expense-pet-3", "宠物护理"),
            listOf("宠物美容", "宠物洗护", "宠物寄养")
        ),
        Rule(
            AutomaticPaymentCategory("expense-childcare", "育儿", "expense-childcare-0", "奶粉"),
            listOf("婴儿奶粉", "婴幼儿奶粉", "配方奶粉")
        ),
        Rule(
            AutomaticPaymentCategory("expense-childcare", "育儿", "expense-childcare-1", "尿布"),
            listOf("纸尿裤", "尿不湿", "拉拉裤")
        ),
        Rule(
            AutomaticPaymentCategory("expense-childcare", "育儿", "expense-childcare-2", "婴儿食品"),
            listOf("宝宝辅食", "婴儿辅食", "婴儿米粉")
        ),
        Rule(
            AutomaticPaymentCategory("expense-childcare", "育儿", "expense-childcare-3", "婴儿用品"),
            listOf("奶瓶", "婴儿推车", "婴儿用品")
        ),
        Rule(
            AutomaticPaymentCategory("expense-childcare", "育儿", "expense-childcare-6", "托育"),
            listOf("托育", "托儿费")
        ),
        Rule(
            AutomaticPaymentCategory("expense-childcare", "育儿", "expense-childcare-7", "儿童医疗"),
            listOf("儿童医院", "儿科门诊", "儿童疫苗", "钙滴剂")
        ),
        Rule(AutomaticPaymentCategory("expense-shopping", "购物", "expense-shopping", "购物"), listOf("淘宝", "天猫", "京东", "拼多多", "商场", "购物", "商城")),
        Rule(AutomaticPaymentCategory("expense-transport", "交通", "expense-transport", "交通"), listOf("交通出行", "哈啰", "骑行", "单车")),
        Rule(AutomaticPaymentCategory("expense-food", "餐饮", "expense-food", "餐饮"), listOf("餐饮", "饮料")),
        Rule(AutomaticPaymentCategory("expense-medical", "医疗", "expense-medical", "医疗"), listOf("医疗")),
        Rule(AutomaticPaymentCategory("expense-education", "教育", "expense-education", "教育"), listOf("教育"))
    )

    /**
     * One table entry. Being a data class, two Rules are equal only when both the category and the
     * keyword list are equal. The two medical rules built with "expense-medical" as their third
     * argument therefore stay distinct, because their keyword lists differ ("医院"… versus "医疗").
     * Every rule in the table has at least one keyword. The constructor itself does not enforce
     * this, so an empty list would be accepted and would add an entry with no keywords.
     */
    data class Rule(
        val category: AutomaticPaymentCategory,
        val keywords: List<String>
    )
}
