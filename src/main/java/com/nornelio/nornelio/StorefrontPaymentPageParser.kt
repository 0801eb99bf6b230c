/*
 * Turns screen text captured from a fixed set of app packages into ParsedPayment values, either as
 * one order-detail page (parse) or as a list of orders (orders). Every entry point first cuts the
 * page down with body(). Then isOrderList, isGroupedItemOrder and hasExplicitPaidOrderDetail
 * decide whether the page is treated as a detail or a list. withDetailIdentity and orders() append
 * SHA-256 identity lines to the text, and these lines let the same purchase be recognised across
 * different screens. The object keeps no mutable state: every pattern and package set is a
 * read-only val, so calls can be made in any order.
 */
package com.nornelio.nornelio

import java.math.BigDecimal
import java.security.MessageDigest

internal object StorefrontPaymentPageParser {
    /**
     * Only these package names pass applies(). orders() also requires membership before it takes
     * its generic list path, so packages outside this set reach only the dedicated parsers at the
     * top of orders().
     */
    private val packages = setOf(
        "com.jingdong.app.mall", "com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite",
        "com.ss.android.article.news", "com.ss.android.article.lite",
        "com.sankuai.meituan", "com.sankuai.meituan.takeoutnew",
        "com.dianping.v1", "me.ele", "com.taobao.taobao",
        "com.taobao.idlefish",
        "com.xunmeng.pinduoduo", "com.xingin.xhs", "com.wudaokou.hippo",
    )
    /**
     * body(text) is recomputed for each test, so the page is normalised and trimmed before every
     * check. A null package name is not in the set, so the result is false. Any one of the four
     * detail tests is enough once the package matches.
     */
    fun applies(packageName: String?, text: String): Boolean = packageName in packages && (
        isGroupedItemOrder(body(text)) ||
            isDouyinVoucherDetail(body(text)) ||
            rules.orderContext.containsMatchIn(body(text)) ||
            (rules.orderFulfillment.containsMatchIn(body(text)) && rules.orderItemDetails.containsMatchIn(body(text)))
        )

    // Cuts the page down to the order itself: recommendation feeds and anything after a collapsed snapshot are dropped.
    private fun body(text: String): String {
        // OCR corrections run first. Then each match of rules.orderCurrencyDecimalSpacing is
        // replaced by its first two groups joined together, which drops whatever the pattern
        // matched between them.
        val corrected = PaymentOcrCorrections.normalize(text).replace(
            rules.orderCurrencyDecimalSpacing,
        ) { it.groupValues[1] + it.groupValues[2] }
        // indexOf returns -1 when the marker is absent, and that case leaves the text untouched.
        val markerStart = corrected.indexOf("为你推荐更多同款")
        val gatedRecommendations = if (markerStart >= 0) {
            val markerEnd = markerStart + "为你推荐更多同款".length
            val tail = corrected.substring(markerEnd)
            // The marker is shortened only when the text after it still carries an order-number
            // label together with a paid or summary total. In every other case the text reaches
            // the recommendations split below unchanged.
            if (Regex("订单信息|订单编号|订单号").containsMatchIn(tail) &&
                (rules.paidAmount.containsMatchIn(tail) || rules.orderSummaryTotal.containsMatchIn(tail))
            ) {
                corrected.replaceRange(markerStart, markerEnd, "更多同款").toString()
            } else {
                corrected
            }
        } else {
            corrected
        }
        // With limit 2 the split keeps only the text before the first recommendations match, or
        // the whole text when there is none. If a collapsed-snapshot match exists, the text is
        // kept up to and including its last character, which is why range.last + 1 is used.
        return rules.recommendations.split(gatedRecommendations, limit = 2).first().let { renderable ->
            rules.orderCollapsedSnapshot.find(renderable)?.let { renderable.take(it.range.last + 1) } ?: renderable
        }
    }

    fun isDouyinVoucherDetail(text: String): Boolean {
        // Rebuilding the regex from its pattern applies only MULTILINE, so ^ and $ anchor at line
        // boundaries. Options set on the shared Regex object are not carried over, but inline
        // flags in the pattern still apply.
        val heading = Regex(rules.douyinVoucherHeading.pattern, RegexOption.MULTILINE).containsMatchIn(text)
        return heading && rules.douyinVoucherStores.containsMatchIn(text)
    }

    /**
     * A grouped order needs four things: no list heading, exactly one grouped-merchant line, at
     * least two item-action matches, and at most one list-status line whose first group is blank.
     * For example, one merchant header with three item buttons and no status gives true, while two
     * merchant headers give false. An empty status list passes because all() is true on an empty
     * list.
     */
    fun isGroupedItemOrder(text: String): Boolean {
        if (rules.orderListHeading.containsMatchIn(text)) return false
        if (Regex(rules.orderGroupedMerchant.pattern, RegexOption.MULTILINE).findAll(text).count() != 1) return false
        if (rules.orderItemActions.findAll(text).count() <= 1) return false
        val statuses = Regex(rules.orderListStatus.pattern, RegexOption.MULTILINE).findAll(text).toList()
        return statuses.size <= 1 && statuses.all { it.groupValues[1].isBlank() }
    }

    /**
     * Returns the page text, possibly trimmed by body(), with at most one extra detail identity
     * line, except that the com.taobao.taobao branch can add two lines. Each package branch has
     * its own recipe, and any branch that cannot build its identity returns the page unchanged.
     */
    fun withDetailIdentity(packageName: String, text: String): String {
        // The trimmed body is used only for pages that applies() accepts as details. List pages
        // and non-matching pages keep their raw text.
        val renderable = if (applies(packageName, text) && !isOrderList(text)) body(text) else text
        // The idlefish branch adds a line only when the detail parses and xianyuProductIdentity
        // can find a usable title.
        if (packageName == "com.taobao.idlefish" && !isOrderList(renderable)) {
            val payment = parseXianyuDetail(renderable)
            if (payment != null) {
                xianyuProductIdentity(payment.amount, renderable)?.let {
                    return "$renderable\n自动记账订单详情标识:$it"
                }
            }
        } else if (packageName == "com.taobao.taobao" && hasExplicitPaidOrderDetail(renderable)) {
            val payment = parse(packageName, renderable)
            if (payment != null) {
                val identity = taobaoProductIdentity(payment.merchant, payment.amount, renderable)
                if (identity != null) {
                    val legacy = taobaoLegacyListIdentity(payment.merchant, payment.amount, renderable)
                    return buildString {
                        append(renderable)
                        append("\n自动记账订单商品标识:")
                        append(identity)
                        legacy?.let { append("\n自动记账订单列表标识:$it") }
                    }
                }
            }
        } else {
            // Every page of com.sankuai.meituan that reaches this block returns from it, so the
            // Meituan and grouped branches below never see that page.
            if (packageName == "com.sankuai.meituan" && !isOrderList(renderable) &&
                rules.orderOnlinePaidTotal.containsMatchIn(renderable)
            ) {
                val payment = parse(packageName, renderable) ?: return renderable
                // Collects date-time entries such as "3月5日 周三 14:00后" with all whitespace removed,
                // giving "3月5日周三14:00后". The signature needs exactly two of them.
                val schedule = Regex("[0-9]{1,2}月[0-9]{1,2}日[^\\r\\n]*?[0-9]{1,2}[:：][0-9]{2}(?:后|前)")
                    .findAll(renderable).map { it.value.replace("\\s+".toRegex(), "") }.toList()
                // Matching runs on the text with spaces and tabs removed, so "大床房 1 间" is found as
                // "大床房1间".
                val room = Regex("(?:大床|双床|单人|双人|家庭|标准|套)[^\\r\\n]{0,16}房[ \\t]*[1-9][0-9]*[ \\t]*间")
                    .find(renderable.filterNot { it == ' ' || it == '\t' })?.value
                if (payment.merchant != null && schedule.size == 2 && room != null) {
                    // Full-width parentheses become ASCII, so a merchant read with either form
                    // hashes the same.
                    val merchant = payment.merchant.replace('（', '(').replace('）', ')')
                    val signature = MessageDigest.getInstance("SHA-256").digest(
                        "meituan-hotel|$merchant|${payment.amount}|$room|${schedule.joinToString("|")}"
                            .toByteArray(Charsets.UTF_8),
                    ).joinToString("") { "%02x".format(it) }
                    return renderable + "\n自动记账订单详情标识:$signature"
                }
                return renderable
            }
            // This key is used only when the page carries no order identity, no transaction
            // reference and no payment minute. It falls back to meituanDetailMerchant when parse
            // found no merchant, and returns the page unchanged when neither gives one.
            if (MEITUAN_PACKAGES.contains(
                    packageName,
                ) && !isOrderList(renderable) && !PaymentDuplicateDetector.hasOrderIdentity(
                    renderable,
                ) && !PaymentDuplicateDetector.hasTransactionReference(
                    renderable,
                ) && PaymentDuplicateDetector.paymentMinute(renderable) == null
            ) {
                val payment = parse(packageName, renderable)
                if (payment != null) {
                    val key = payment.merchant ?: meituanDetailMerchant(renderable) ?: return renderable
                    // meituanMerchantAmountKey is the same function orders() uses for its per-card
                    // merchant/amount line on Meituan lists.
                    return "$renderable\n自动记账订单详情标识:${meituanMerchantAmountKey(key, payment.amount)}"
                }
            } else if (isGroupedItemOrder(renderable)) {
                val payment = parse(packageName, renderable)
                if (payment != null &&
                    !PaymentDuplicateDetector.hasOrderIdentity(renderable) &&
                    !PaymentDuplicateDetector.hasTransactionReference(renderable) &&
                    PaymentDuplicateDetector.paymentMinute(renderable) == null
                ) {
                    val merchant = Regex(rules.orderGroupedMerchant.pattern, RegexOption.MULTILINE).find(renderable)
                    if (merchant != null) {
                        // The isGroupedItemOrder check above guarantees at least two item-action
                        // matches, so last() has a match to return.
                        val actions = rules.orderItemActions.findAll(renderable).last()
                        // The item text runs from the end of the merchant header to the end of the
                        // last item action. Action labels, whitespace and arrow characters are
                        // stripped from it.
                        val items = renderable.substring(
                            merchant.range.last + 1,
                            actions.range.last + 1,
                        ).replace(rules.orderItemActions, "").replace(
                            Regex("\\s+|[>＞›〉»]"),
                            "",
                        )
                        // A quantity marker such as "x2" or "×1" is required, so a header with no
                        // readable item list gets no signature.
                        if (Regex("[x×][1-9][0-9]*").containsMatchIn(items)) {
                            val signature = MessageDigest.getInstance("SHA-256").digest(
                                "grouped-order|${payment.merchant}|${payment.amount}|$items".toByteArray(Charsets.UTF_8),
                            ).joinToString("") { "%02x".format(it) }
                            return renderable + "\n自动记账订单详情标识:$signature"
                        }
                    }
                }
            } else if ((packageName == "com.ss.android.ugc.aweme" || packageName == "com.ss.android.ugc.aweme.lite") &&
                isDouyinVoucherDetail(renderable) && !isOrderList(renderable)
            ) {
                val payment = parse(packageName, renderable)
                if (payment != null) {
                    // A page that already has a transaction reference or a payment minute is
                    // returned unchanged, with no voucher signature added.
                    if (PaymentDuplicateDetector.hasTransactionReference(
                            renderable,
                        ) || PaymentDuplicateDetector.paymentMinute(renderable) != null
                    ) {
                        return renderable
                    }
                    val title = Regex(rules.douyinVoucherHeading.pattern, RegexOption.MULTILINE).find(renderable)
                    if (title != null) {
                        // Exactly one paid-amount match is required, and it must start after the
                        // heading ends. A second amount anywhere on the page cancels the
                        // signature.
                        val amount = rules.paidAmount.findAll(renderable).singleOrNull()
                        if (amount != null && amount.range.first > title.range.last) {
                            val items = renderable.substring(title.range.last + 1, amount.range.first)
                            // The text between heading and amount must hold a quantity token
                            // followed by whitespace or the end, plus a run of at least two
                            // letters or CJK characters.
                            if (Regex("[x×][ \\t]*[1-9][0-9]*(?:[ \\t\\r\\n]|$)").containsMatchIn(items) &&
                                Regex("[\u4e00-\u9fa5A-Za-z]{2,}").containsMatchIn(items)
                            ) {
                                // Unlike the check above, contents reaches through the end of the
                                // amount match, so the paid amount text is part of the hashed
                                // string.
                                val contents = renderable.substring(title.range.last + 1, amount.range.last + 1).trim()
                                    .replace(Regex("\\s+|[>＞›〉»]"), "")
                                val signature = MessageDigest.getInstance("SHA-256").digest(
                                    "douyin-voucher|${payment.amount}|$contents".toByteArray(Charsets.UTF_8),
                                ).joinToString("") { "%02x".format(it) }
                                return "$renderable\n自动记账订单详情标识:$signature"
                            }
                        }
                    }
                }
                // This branch always returns here when no signature is built.
                return renderable
            }
        }
        return renderable
    }

    /**
     * Detail parsing works in three steps: reject lists, unpaid pages and pending deferred orders;
     * handle grouped item orders on their own; otherwise require a settlement signal and exactly
     * one distinct positive total. The idlefish package goes straight to its own parser, before
     * applies() is checked.
     */
    fun parse(packageName: String, text: String): ParsedPayment? {
        if (isOrderList(text)) return null
        if (packageName == "com.taobao.idlefish") return parseXianyuDetail(text)
        if (!applies(packageName, text)) return null
        var detail = body(text)
        // For explicit paid details the text is cut at the first footer marker, so totals that
        // appear below it are ignored.
        if (packageName == "com.taobao.taobao" && hasExplicitPaidOrderDetail(detail)) {
            val footer = DETAIL_FOOTER.find(detail)?.range?.first
            if (footer != null) {
                detail = detail.substring(0, footer)
            }
        }
        // The unpaid and settled checks run on whitespace-free text, so labels broken across lines
        // or spaces by OCR still match.
        val compact = detail.replace(Regex("\\s+"), "")
        if (rules.unpaid.containsMatchIn(compact)) return null
        if (isDeferredOrderPending(detail)) return null
        if (isGroupedItemOrder(detail)) {
            // A grouped order with any refund wording is dropped as a whole.
            if (Regex("已退款|退款成功|退款处理中|退款中").containsMatchIn(detail)) {
                return null
            }
            // Only text after the last item action is searched, and the footer paid total must
            // match exactly once there. Zero or several matches give null.
            val afterItems = detail.substring(rules.orderItemActions.findAll(detail).last().range.last + 1)
            val summaries = Regex(rules.orderFooterPaidTotal.pattern, RegexOption.MULTILINE)
                .findAll(afterItems).toList()
            val amount = summaries.singleOrNull()?.groupValues?.get(1)
                ?.replace(",", "")
                ?.toBigDecimalOrNull()
                ?.takeIf { it.signum() > 0 && it <= BigDecimal("999999999") }
                ?: return null
            // The !! cannot fail, because isGroupedItemOrder(detail) has just confirmed exactly
            // one merchant match in the same text.
            val merchant = Regex(rules.orderGroupedMerchant.pattern, RegexOption.MULTILINE)
                .find(detail)!!.groupValues[1].trim()
            val provider = PaymentTextParser.providerFor(packageName) ?: return null
            // The amount string is plain and has no trailing zeros. For example, "1,299.50"
            // becomes "1299.5" and "25.00" becomes "25".
            return ParsedPayment(provider, amount.stripTrailingZeros().toPlainString(), "消费", "expense", merchant)
        }
        val settled = rules.settled.containsMatchIn(compact)
        val orderCompleted = rules.orderCompletedHeading.containsMatchIn(detail)
        val orderFulfillment = rules.orderFulfillment.containsMatchIn(compact)
        val paymentRecorded = rules.paymentDate.containsMatchIn(detail)
        // At least one settlement signal must be present, and a packed Douyin-style detail with a
        // transaction reference also counts.
        if (!(settled || orderCompleted || orderFulfillment || paymentRecorded ||
                isDouyinPackedDetail(packageName, detail))
        ) {
            return null
        }
        val itemDetails = rules.orderItemDetails.containsMatchIn(detail)
        // Pages with item details use the paid-total pattern, and other pages use the paid-amount
        // pattern. When the chosen pattern finds nothing, the summary total is tried, then the
        // online paid total.
        val matches = (
            if (itemDetails) rules.orderPaidTotal else rules.paidAmount
            ).findAll(detail).toList()
            .ifEmpty { rules.orderSummaryTotal.findAll(detail).toList() }
            .ifEmpty { rules.orderOnlinePaidTotal.findAll(detail).toList() }
        // Stripping trailing zeros is what makes "25.00" and "25" one set element, because
        // BigDecimal.equals compares scale. Two different values, such as 25 and 30, make
        // singleOrNull return null and the parse fail. Values that are zero or above 999999999 are
        // discarded first.
        val baseAmount = matches.mapNotNull { it.groupValues[1].replace(",", "").toBigDecimalOrNull() }
            .filter { it.signum() > 0 && it <= BigDecimal("999999999") }.map {
                it.stripTrailingZeros()
            }.toSet().singleOrNull() ?: return null
        val provider = PaymentTextParser.providerFor(packageName) ?: return null
        // toPlainString avoids exponent form. BigDecimal("100").stripTrailingZeros() is 1E+2, and
        // this prints it as "100".
        val amount = baseAmount.toPlainString()
        val grocery = rules.groceryMerchant.find(detail)?.value
        val merchant = if (grocery != null) {
            grocery
        } else {
            // A stray "0" after a closing parenthesis is dropped, so "X（Y）0" becomes "X（Y）". When
            // no online merchant is found, the generic line scan is tried, and "购物" is used only
            // for pages with item details.
            Regex(rules.orderOnlineMerchant.pattern, RegexOption.MULTILINE).find(detail)
                ?.groupValues?.get(1)?.trim()?.replace("）0", "）")?.replace(")0", ")")
                ?: PaymentTextParser.merchantFrom(detail.lines())
                ?: if (itemDetails) "购物" else null
        }
        return ParsedPayment(provider, amount, "消费", "expense", merchant)
    }

    /**
     * The checks run on the trimmed body. A grouped order or an explicit paid detail always counts
     * as a detail, even if a list detector would also match.
     */
    fun isOrderList(text: String): Boolean {
        val body = body(text)
        if (isGroupedItemOrder(body)) {
            return false
        }
        val explicitDetail = hasExplicitPaidOrderDetail(body)
        if (explicitDetail) return false
        return isXianyuOrderList(body) ||
            WechatPaymentMessageParser.isList(body) || WechatBillListParser.isList(body) ||
            AlipayBillListParser.isList(body) ||
            rules.paymentMessageList.containsMatchIn(body) || rules.orderListHeading.containsMatchIn(body) ||
            rules.meituanGroupOrderCard.containsMatchIn(body) ||
            (
                Regex(rules.orderListTotal.pattern, RegexOption.MULTILINE).findAll(body).count() > 1 &&
                    rules.orderListAction.findAll(body).count() > 1
                )
    }

    /**
     * The tab row must appear in its fixed order in the whitespace-free text, and a status word
     * must also appear.
     */
    private fun isXianyuOrderList(text: String): Boolean {
        val compact = text.replace(Regex("\\s+"), "")
        val status = XIAN_YU_ORDER_STATUS.containsMatchIn(text)
        return XIAN_YU_ORDER_TABS.containsMatchIn(compact) && status
    }

    /**
     * Rejects list pages, pages without a detail label, and pages showing any unsettled status. A
     * settled status word is required as well.
     */
    private fun parseXianyuDetail(text: String): ParsedPayment? {
        val body = body(text)
        if (isXianyuOrderList(body) ||
            !XIAN_YU_DETAIL_CONTEXT.containsMatchIn(body) ||
            XIAN_YU_UNSETTLED.containsMatchIn(body) ||
            !XIAN_YU_SETTLED.containsMatchIn(body)
        ) {
            return null
        }
        val labeled = XIAN_YU_PAID_AMOUNT.findAll(body).map { it.groupValues[1] }.toList()
        // Bare ¥ prices are used only when no labelled amount matched but the page still contains
        // "成交价". Commas and symbols are then stripped down to digits and dots.
        val candidates = if (labeled.isEmpty() && body.contains("成交价")) {
            CURRENCY_PRICE.findAll(body).map { it.value.replace(Regex("[^0-9.,]"), "") }.toList()
        } else {
            labeled
        }
        // The candidates must reduce to one distinct plain amount, so "¥25" and "¥25.00" agree
        // while two different prices give null.
        val amount = candidates.asSequence()
            .mapNotNull { it.replace(",", "").toBigDecimalOrNull() }
            .filter { it.signum() > 0 && it <= BigDecimal("999999999") }
            .map { it.stripTrailingZeros().toPlainString() }.toSet().singleOrNull()
            ?: return null
        val merchant = PaymentTextParser.merchantFrom(body.lines()) ?: "闲鱼商品"
        // Seller-side wording flips the record to income with the category "卖出收入". Otherwise the
        // record is an expense.
        val income = XIAN_YU_SALE_CONTEXT.containsMatchIn(body)
        return ParsedPayment(
            "闲鱼", amount, if (income) "卖出收入" else "消费",
            if (income) "income" else "expense", merchant,
        )
    }

    /**
     * Splits a list page into chunks, one per status line, and emits orders only for completed
     * statuses. Each order gets a list key. It also gets a product identity line, but only when
     * that identity is unique within the page.
     */
    private fun xianyuOrders(text: String): List<Order> {
        val income = XIAN_YU_SALE_CONTEXT.containsMatchIn(body(text))
        val rawLines = body(text).lines().map { it.trim() }.filter { it.isNotEmpty() }
        val statusLines = rawLines.mapIndexedNotNull { index, line ->
            XIAN_YU_ORDER_STATUS.find(line)?.let { index to it }
        }
        val candidates = statusLines.mapIndexedNotNull { index, (start, status) ->
            if (status.value !in XIAN_YU_COMPLETED_STATUSES) return@mapIndexedNotNull null
            val end = statusLines.getOrNull(index + 1)?.first ?: rawLines.size
            // Text before the status on the same line is cut at its last comma. For example,
            // "小店,交易成功" gives "小店". substringBeforeLast keeps the whole string when no comma is
            // present.
            val beforeStatus = rawLines[start].substring(0, status.range.first)
                .substringBeforeLast(",").substringBeforeLast("，").trim()
            // When the status line has nothing before the status, the chunk starts one line
            // higher, clamped at 0.
            val previousLine = if (beforeStatus.isNotEmpty()) start else (start - 1).coerceAtLeast(0)
            // A chunk ends where the next status line begins, or at the end of the page.
            val chunk = rawLines.subList(previousLine, end).joinToString("\n")
            if (XIAN_YU_UNSETTLED.containsMatchIn(chunk)) return@mapIndexedNotNull null
            // Whitespace and zero-width characters are removed so labels and digits that OCR split
            // apart join up again.
            val amountSource = chunk
                .replace(Regex("[\\s\\u200B-\\u200D\\uFEFF]+"), "")
            val amount = XIAN_YU_PAID_AMOUNT.findAll(amountSource)
                .mapNotNull { it.groupValues[1].replace(",", "").toBigDecimalOrNull() }
                .filter { it.signum() > 0 && it <= BigDecimal("999999999") }
                .map { it.stripTrailingZeros().toPlainString() }.toSet().singleOrNull()
                ?: CURRENCY_PRICE.findAll(amountSource).mapNotNull {
                    it.value.replace(Regex("[^0-9.]"), "").toBigDecimalOrNull()
                }.filter { it.signum() > 0 && it <= BigDecimal("999999999") }
                    .map { it.stripTrailingZeros().toPlainString() }.toSet().singleOrNull()
                ?: return@mapIndexedNotNull null
            val candidateMerchant = beforeStatus.ifBlank {
                (start - 1).downTo(previousLine).asSequence().map { rawLines[it] }
                    .firstOrNull { it.length in 2..48 && !XIAN_YU_DETAIL_UI.containsMatchIn(it) } ?: ""
            }
            val merchant = candidateMerchant
                .replace("鱼小铺", "")
                .trim()
                .ifBlank { "闲鱼商品" }
            val productIdentity = xianyuProductIdentity(amount, chunk)
            // The key hashes the whole chunk, so two otherwise equal cards still differ when any
            // of their text differs.
            val key = MessageDigest.getInstance("SHA-256").digest(
                "$merchant|$amount|${productIdentity.orEmpty()}|$chunk".toByteArray(Charsets.UTF_8),
            ).joinToString("") { "%02x".format(it) }
            Pair(Order(
                ParsedPayment(
                    "闲鱼", amount, if (income) "卖出收入" else "消费", if (income) "income" else "expense", merchant,
                ),
                chunk, key,
            ), productIdentity)
        }
        // A product identity is attached only when it occurs once among this page's candidates.
        // For example, two cards with the same title and price both lose the product line, while
        // each keeps its own list key.
        val identityCounts = candidates.mapNotNull { it.second }.groupingBy { it }.eachCount()
        return candidates.map { (order, productIdentity) ->
            order.copy(
                rawText = buildString {
                    append(order.rawText)
                    append("\n自动记账订单列表标识:")
                    append(order.key)
                    if (productIdentity != null && identityCounts[productIdentity] == 1) {
                        append("\n自动记账订单商品标识:")
                        append(productIdentity)
                    }
                },
            )
        }
    }

    /**
     * The title is found in three passes, each looser than the last. First comes the text before a
     * ¥ price, or the line above when nothing precedes the price, taken after the last comma. Then
     * comes a pre-price part of at least six characters with four letters or CJK characters in a
     * row. Last comes any line of at least eight characters with a run of six.
     */
    private fun xianyuProductIdentity(amount: String, text: String): String? {
        val lines = text.lines()
            .map { it.replace(Regex("[\\u200B-\\u200D\\uFEFF]"), "").trim() }
            .filter { it.isNotEmpty() }
        val title = lines.indices.asSequence().mapNotNull { index ->
            val line = lines[index]
            val before = CURRENCY_PRICE.find(line)?.let { line.substring(0, it.range.first) } ?: return@mapNotNull null
            (before.trim().ifEmpty { lines.getOrNull(index - 1).orEmpty() })
                .substringAfterLast(",")
                .substringAfterLast("，")
                .trim()
                .takeIf {
                    it.length >= 4 && Regex("[\u4e00-\u9fa5A-Za-z]{2,}").containsMatchIn(it) &&
                        !XIAN_YU_DETAIL_UI.containsMatchIn(it)
                }
        }.firstOrNull() ?: lines.firstOrNull { line ->
            val beforePrice = CURRENCY_PRICE.find(line)?.let { line.substring(0, it.range.first) } ?: line
            beforePrice.length >= 6 && Regex("[\u4e00-\u9fa5A-Za-z]{4,}").containsMatchIn(beforePrice) &&
                !XIAN_YU_DETAIL_UI.containsMatchIn(beforePrice)
        } ?: lines.firstOrNull {
            it.length >= 8 && Regex("[\u4e00-\u9fa5A-Za-z]{6,}").containsMatchIn(it) &&
                !XIAN_YU_DETAIL_UI.containsMatchIn(it)
        } ?: return null
        // Example: "Desk Lamp 2 ¥35" gives "desklamp2". Leading single-letter tokens before CJK
        // text are dropped, only letters, digits and CJK are kept, and the result is capped at 16
        // characters.
        val normalized = title
            .substringBefore("¥")
            .substringBefore("￥")
            .replace(Regex("^(?:[A-Za-z]\\s+)+(?=[\u4e00-\u9fa5])"), "")
            .replace(Regex("[^\u4e00-\u9fa5A-Za-z0-9]"), "").lowercase().take(16)
        if (normalized.length < 4) return null
        // An amount that does not parse is hashed as given.
        val canonicalAmount = runCatching { BigDecimal(amount).stripTrailingZeros().toPlainString() }.getOrDefault(amount)
        return MessageDigest.getInstance("SHA-256").digest("xianyu|$canonicalAmount|$normalized".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun hasExplicitPaidOrderDetail(text: String): Boolean {
        // Amounts and the order context are searched only above the first footer marker, but a
        // footer must exist somewhere in the text.
        val detail = text.substring(
            0,
            DETAIL_FOOTER.find(text)?.range?.first ?: text.length,
        )
        if (!rules.orderContext.containsMatchIn(detail) || !DETAIL_FOOTER.containsMatchIn(text)) return false
        val amounts = sequenceOf(
            rules.paidAmount,
            rules.orderPaidTotal,
            rules.orderSummaryTotal,
            rules.orderListTotal,
        ).flatMap { it.findAll(detail) }
            .mapNotNull { it.groupValues[1].replace(",", "").toBigDecimalOrNull() }
            .filter { it.signum() > 0 }.map { it.stripTrailingZeros() }
            .toSet()
        // Exactly one distinct positive amount across all four total patterns is required; "25"
        // and "25.00" are one amount.
        if (amounts.size != 1) return false
        val compact = detail.replace(Regex("\\s+"), "")
        // The settlement check runs on the text above the footer, using the whitespace-free copy
        // for the settled and fulfilment patterns.
        return rules.settled.containsMatchIn(compact) || rules.orderCompletedHeading.containsMatchIn(detail) ||
            rules.orderFulfillment.containsMatchIn(compact) || DOUYIN_PACKED_STATUS.containsMatchIn(detail)
    }

    /**
     * Builds the product identity from three parts: the first priced line that has a
     * four-character letter or CJK run and no UI wording, the merchant, and the amount. The title
     * keeps at most 12 characters and needs at least 6, otherwise the result is null.
     */
    private fun taobaoProductIdentity(merchant: String?, amount: String, text: String): String? {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val productLine = lines.firstOrNull {
            CURRENCY_PRICE.containsMatchIn(it) &&
                Regex("[\u4e00-\u9fa5A-Za-z]{4,}").containsMatchIn(it) &&
                !TAOBAO_DETAIL_UI.containsMatchIn(it)
        } ?: return null
        val title = productLine.substringBefore('\u00a5').substringBefore('\uffe5')
            .replace(Regex("[^\u4e00-\u9fa5A-Za-z0-9]"), "")
        // A caller-supplied merchant is used when at least 3 characters survive normalisation.
        // Otherwise the merchant is read from the lines above the product line.
        val effectiveMerchant = merchant
            ?.replace(Regex("[^\u4e00-\u9fa5A-Za-z0-9]"), "")
            ?.takeIf { it.length >= 3 }
            ?: taobaoDetailMerchant(lines, lines.indexOf(productLine))
                ?.replace(Regex("[^\u4e00-\u9fa5A-Za-z0-9]"), "")
                ?.takeIf { it.length >= 3 }
            ?: return null
        val normalized = title.take(12)
        if (normalized.length < 6) return null
        val canonicalAmount = runCatching { BigDecimal(amount).stripTrailingZeros().toPlainString() }.getOrDefault(amount)
        return MessageDigest.getInstance("SHA-256").digest(
            "taobao|$effectiveMerchant|$canonicalAmount|$normalized".toByteArray(Charsets.UTF_8),
        ).joinToString("") { "%02x".format(it) }
    }

    /**
     * Lines above the product are scanned from the nearest upwards, cut before badge words, and
     * stripped of trailing arrows. The first line of 3 to 48 characters that contains CJK, has no
     * ¥ or digit and no UI wording is taken.
     */
    private fun taobaoDetailMerchant(lines: List<String>, productIndex: Int): String? = lines.take(productIndex)
        .asReversed()
        .map { it.substring(0, Regex("(?:88VIP|好评率|客服满意度|进店逛逛)").find(it)?.range?.first ?: it.length) }
        .map { it.trim().replace(Regex("[>＞›〉»]+$"), "").trim() }
        .firstOrNull { value ->
            value.length in 3..48 && !TAOBAO_DETAIL_UI.containsMatchIn(value) &&
                Regex("[\u4e00-\u9fa5]").containsMatchIn(value) && !Regex("[¥￥0-9]").containsMatchIn(value)
        }

    /**
     * Hashes merchant, amount and the compacted rows from the product line up to, but not
     * including, the first summary line. There is no prefix, and fewer than 8 row characters give
     * null.
     */
    private fun taobaoLegacyListIdentity(merchant: String?, amount: String, text: String): String? {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val productIndex = lines.indexOfFirst {
            CURRENCY_PRICE.containsMatchIn(it) &&
                Regex("[\u4e00-\u9fa5A-Za-z]{4,}").containsMatchIn(it) &&
                !TAOBAO_DETAIL_UI.containsMatchIn(it)
        }.takeIf { it >= 0 } ?: return null
        // The merchant is used as given, with no normalisation, unlike in taobaoProductIdentity.
        val effectiveMerchant = merchant?.takeIf { it.isNotBlank() }
            ?: taobaoDetailMerchant(lines, productIndex) ?: return null
        val summaryIndex = ((productIndex + 1) until lines.size).firstOrNull { index ->
            TAOBAO_ORDER_SUMMARY.containsMatchIn(lines[index])
        } ?: return null
        val rows = lines.subList(productIndex, summaryIndex).joinToString("").replace(Regex("\\s+"), "")
        if (rows.length < 8) return null
        val canonicalAmount = runCatching { BigDecimal(amount).stripTrailingZeros().toPlainString() }.getOrDefault(amount)
        return MessageDigest.getInstance("SHA-256").digest(
            "$effectiveMerchant|$canonicalAmount|$rows".toByteArray(Charsets.UTF_8),
        ).joinToString("") { "%02x".format(it) }
    }

    /**
     * Needs a package from DOUYIN_PACKAGES, the packed status, a transaction reference and at
     * least one positive paid amount.
     */
    private fun isDouyinPackedDetail(packageName: String, text: String): Boolean {
        if (packageName !in DOUYIN_PACKAGES || !DOUYIN_PACKED_STATUS.containsMatchIn(text)) return false
        if (!PaymentDuplicateDetector.hasTransactionReference(text)) return false
        return rules.paidAmount.findAll(text).mapNotNull {
            it.groupValues[1].replace(",", "").toBigDecimalOrNull()
        }.any { it.signum() > 0 }
    }

    /**
     * Chooses a package-specific key and falls back to order.key whenever that key comes out null.
     * The com.taobao.taobao branch passes the fixed text "amount-confirmation" as the merchant, so
     * the page merchant never enters that hash.
     */
    fun amountConfirmationKey(packageName: String, order: Order): String = when (packageName) {
        "com.taobao.taobao" -> taobaoProductIdentity("amount-confirmation", order.payment.amount, order.rawText)
        "com.taobao.idlefish" -> xianyuProductIdentity(
            order.payment.amount,
            order.rawText.replace(
                Regex("(?m)^支持([A-Za-z][A-Za-z0-9]*)全家桶[ \\t]+(?=\\1[ \\t]*[0-9])"),
                "",
            ),
        )
        in MEITUAN_PACKAGES -> meituanMerchantAmountKey(
            order.payment.merchant.orEmpty().replace(Regex("[^\u4e00-\u9fa50-9]"), "").take(8),
            order.payment.amount,
        )
        else -> null
    } ?: order.key

    /**
     * Pending means a deferred marker with no charged marker, no deferred-completed marker and no
     * completed heading.
     */
    private fun isDeferredOrderPending(text: String): Boolean = rules.orderListDeferred.containsMatchIn(text) &&
        !rules.orderListCharged.containsMatchIn(text) &&
        !rules.orderDeferredCompleted.containsMatchIn(text) &&
        !rules.orderCompletedHeading.containsMatchIn(text)

    /**
     * The dedicated list parsers are tried first, in this fixed order, and the first match decides
     * the result. Only packages in the packages set reach the generic card splitter below, and
     * that path returns empty unless isOrderList accepts the page.
     */
    fun orders(packageName: String, text: String): List<Order> {
        if (packageName == "com.eg.android.AlipayGphone" && AlipayBillListParser.isList(text)) {
            return AlipayBillListParser.orders(text)
        }
        if (packageName == "com.taobao.idlefish" && isXianyuOrderList(text)) {
            return xianyuOrders(text)
        }
        if (packageName == "com.tencent.mm" && WechatPaymentMessageParser.isList(text)) {
            return WechatPaymentMessageParser.orders(text)
        }
        if (packageName == "com.tencent.mm" && WechatBillListParser.isList(text)) {
            return WechatBillListParser.orders(text)
        }
        if (packageName == "com.eg.android.AlipayGphone" && rules.paymentMessageList.containsMatchIn(text)) {
            return paymentMessages(text)
        }
        if (packageName !in packages || !isOrderList(text)) return emptyList()
        val lines = body(text).lines().map { it.trim() }.filter { it.isNotEmpty() }
        val statusPattern = Regex(rules.orderListStatus.pattern, RegexOption.MULTILINE)
        val totalPattern = Regex(rules.orderListTotal.pattern, RegexOption.MULTILINE)
        // Each status line starts a card. Inline text before the status, minus any header date, is
        // the merchant; otherwise the line above is used, skipping one standalone badge line. A
        // status on the first line with no inline merchant gets index -1 and is dropped.
        val starts = lines.indices.mapNotNull { index ->
            val match = statusPattern.find(lines[index]) ?: return@mapNotNull null
            val textBeforeStatus = match.groupValues[1]
            val inlineMerchant = textBeforeStatus
                .replace(rules.orderListHeaderDate, "")
                .trim()
            val merchantIndex =
                if (inlineMerchant.isEmpty()) {
                    index - 1
                } else {
                    index
                }.let {
                    if (inlineMerchant.isEmpty() && it >= 0 && rules.orderListStandaloneBadge.matches(lines[it])) it - 1 else it
                }
            if (merchantIndex < 0) return@mapNotNull null
            val merchantLine = inlineMerchant.ifEmpty { lines[merchantIndex] }
            val merchant = merchantLine
                .split(rules.orderListShopBadge, 2).first()
                .replace(rules.orderListMerchantBadge, "").trim()
                .replace(Regex("[>＞›〉»:：]+$"), "").trim()
            // Merchants that look like a price, a decimal or a time, or that are longer than 48
            // characters, are rejected, and that status line then starts no card.
            if (merchant.isEmpty() || merchant.length > 48 || rules.orderListNonMerchant.containsMatchIn(merchant) ||
                Regex("[¥￥]|\\d+\\.\\d{1,2}|[:：]").containsMatchIn(merchant)
            ) {
                return@mapNotNull null
            }
            merchantIndex to merchant
        }
        return starts.mapIndexedNotNull { ordinal, (start, merchant) ->
            val end = starts.getOrNull(ordinal + 1)?.first ?: lines.size
            val order = lines.subList(start, end).joinToString("\n")
            // Unpaid, refunded and pending deferred cards are skipped. They are left out of the
            // result, not returned as null orders.
            if (rules.unpaid.containsMatchIn(order.replace(Regex("\\s+"), "")) ||
                Regex("已退款|退款成功").containsMatchIn(order) || isDeferredOrderPending(order)
            ) {
                return@mapIndexedNotNull null
            }
            val totals = totalPattern.findAll(order).toList()
            // When list totals exist, exactly one is required, and several totals reject the card.
            // Only a card with no total at all tries the price fallbacks.
            val total = if (totals.isNotEmpty()) {
                totals.singleOrNull()
            } else {
                // The page-level conditions are checked on the whole page text, but the paid
                // status must appear in this card.
                val meituanCard = packageName in MEITUAN_PACKAGES &&
                    (
                        rules.meituanGroupOrderCard.containsMatchIn(text) ||
                            rules.jdOrderListHeading.containsMatchIn(text) &&
                            rules.meituanOrderListUi.containsMatchIn(text)
                        ) &&
                    rules.meituanOrderListPaidStatus.containsMatchIn(order)
                val jdCompactCard = packageName == "com.jingdong.app.mall" &&
                    rules.jdOrderListHeading.containsMatchIn(text) &&
                    rules.jdOrderListCompleted.containsMatchIn(order) &&
                    rules.jdOrderListQuantity.containsMatchIn(order)
                when {
                    meituanCard -> Regex(
                        rules.jdOrderListPrice.pattern,
                        RegexOption.MULTILINE,
                    ).findAll(order).singleOrNull()
                    jdCompactCard -> {
                        val prices = Regex(
                            rules.jdOrderListPrice.pattern,
                            RegexOption.MULTILINE,
                        ).findAll(order).toList()
                        // The first price is taken as paid, and at most one further price may
                        // follow, which must be at least as large. For example, prices 59 then 79
                        // give 59, while 79 then 59 or three prices give no order.
                        val paid = prices.firstOrNull()
                        val paidAmount = paid?.groupValues?.get(1)?.replace(",", "")?.toBigDecimalOrNull()
                        paid.takeIf {
                            prices.size <= 2 && prices.drop(1).all { listPrice ->
                                val amount =
                                    listPrice.groupValues[1].replace(
                                        ",",
                                        "",
                                    ).toBigDecimalOrNull()
                                amount != null && paidAmount != null && amount >= paidAmount
                            }
                        }
                    }
                    else -> null
                }
            } ?: return@mapIndexedNotNull null
            val amount = total.groupValues[1].replace(",", "").toBigDecimalOrNull()
                ?.takeIf { it.signum() > 0 && it <= BigDecimal("999999999") }
                ?.stripTrailingZeros() ?: return@mapIndexedNotNull null
            val amountString = amount.toPlainString()
            // The first line of the card, its merchant line, and all status lines are left out,
            // and whitespace is removed.
            val items = order.substring(0, total.range.first).lines().drop(1)
                .filterNot { statusPattern.containsMatchIn(it) }
                .joinToString("").replace(Regex("\\s+"), "")
            val provider = PaymentTextParser.providerFor(packageName) ?: return@mapIndexedNotNull null
            // With a transaction reference, the key comes from the detector's signatures. They are
            // sorted so the key does not depend on the order they are returned in.
            val signature = if (
                PaymentDuplicateDetector.hasTransactionReference(order)
            ) {
                PaymentDuplicateDetector.matchingSignatures(
                    provider,
                    "expense",
                    amountString,
                    order,
                    0L,
                ).sorted().joinToString()
            } else {
                "$merchant|$amountString|$items"
            }
            val key = MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
            // items is one whitespace-free string here, so the whole card body is the only
            // candidate product line.
            val productIdentity = packageName.takeIf { it == "com.taobao.taobao" }
                ?.let { taobaoProductIdentity(merchant, amountString, items) }
            val rawOrder = order + buildString {
                append("\n自动记账订单列表标识:$key")
                if (productIdentity != null) {
                    append("\n自动记账订单商品标识:$productIdentity")
                }
            }
            Order(ParsedPayment(provider, amountString, "消费", "expense", merchant), rawOrder, key)
        }.let { parsedOrders ->
            // Meituan orders also get a merchant/amount key, but only when it is unique within the list.
            if (packageName !in MEITUAN_PACKAGES) {
                return@let parsedOrders
            }
            // The key is computed once per order for counting and again for the lookup. For
            // example, two cards from one shop at 25 each get no merchant/amount line.
            val merchantAmounts = parsedOrders.groupingBy { order ->
                meituanMerchantAmountKey(
                    order.payment.merchant.orEmpty(),
                    order.payment.amount,
                )
            }.eachCount()
            parsedOrders.map { order ->
                val merchantAmount = meituanMerchantAmountKey(
                    order.payment.merchant.orEmpty(),
                    order.payment.amount,
                )
                if (merchantAmounts[merchantAmount] == 1) {
                    order.copy(
                        rawText = order.rawText +
                            "\n自动记账订单商品标识:$merchantAmount",
                    )
                } else {
                    order
                }
            }
        }
    }

    /**
     * Searches only above the first summary total. The first line that contains "店" after live and
     * "收藏" markers are removed, is 4 to 80 characters long and is not UI or label text is cleaned
     * and returned.
     */
    private fun meituanDetailMerchant(text: String): String? {
        val before = rules.orderSummaryTotal.find(text)?.range?.first ?: text.length
        return text.substring(0, before).lines().asSequence().map {
            it.replace(Regex("(?:小)?直播中.*$", RegexOption.IGNORE_CASE), "")
                .replace("收藏", "").trim()
        }.firstOrNull {
            it.contains("店") && it.length in 4..80 && !rules.orderUiText.containsMatchIn(it) &&
                !Regex("订单信息|商品费用|打赏骑手|联系商家|更多|^本单").containsMatchIn(it)
        }?.let(PaymentTextParser::cleanMerchant)
    }

    /**
     * Letters, digits and CJK characters of the merchant are kept, and the amount is
     * canonicalised. For example, "25.50" becomes "25.5". An unparsable amount is hashed as given.
     */
    internal fun meituanMerchantAmountKey(merchant: String, amount: String): String {
        val normalizedMerchant = merchant.replace(Regex("[^\u4e00-\u9fa5A-Za-z0-9]"), "")
        val normalizedAmount = runCatching {
            BigDecimal(amount).stripTrailingZeros().toPlainString()
        }.getOrDefault(amount)
        return MessageDigest.getInstance("SHA-256").digest(
            "meituan-order|$normalizedMerchant|$normalizedAmount".toByteArray(Charsets.UTF_8),
        ).joinToString("") { "%02x".format(it) }
    }

    private fun paymentMessages(text: String): List<Order> {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Only lines that match the status pattern in full count as status lines.
        val statuses = lines.indices.filter { rules.paymentMessageStatus.matches(lines[it]) }
        // Walk upwards from each status line to find the message's date line and merchant line.
        val starts = statuses.mapIndexed { position, index ->
            val minimum = if (position == 0) 0 else statuses[position - 1] + 1
            var start = index
            var merchant: String? = null
            var candidate = index - 1
            while (candidate >= minimum) {
                val line = lines[candidate]
                // The walk stops at a UI line or just below a method-label line, and in that case
                // no merchant is recorded.
                if (rules.paymentMessageUi.containsMatchIn(line) ||
                    (candidate > minimum && rules.paymentMessageMethodLabel.matches(lines[candidate - 1]))
                ) {
                    break
                }
                // A date line moves the start up and the walk continues. The first line with
                // letters or CJK characters ends the walk, and it becomes the merchant only when
                // it passes the length and symbol checks.
                if (rules.paymentMessageDate.matches(line)) {
                    start = candidate
                } else if (Regex("[\u4e00-\u9fa5A-Za-z]").containsMatchIn(line)) {
                    val name = rules.paymentMessageMerchantSuffix.replace(line, "").trim()
                    if (name.isNotEmpty() && name.length <= 80 &&
                        !Regex("[¥￥]|[:：]").containsMatchIn(name)
                    ) {
                        start = candidate
                        merchant = name
                    }
                    break
                }
                candidate--
            }
            start to merchant
        }
        return starts.mapIndexedNotNull { index, (start, merchant) ->
            if (merchant == null) return@mapIndexedNotNull null
            val end = starts.getOrNull(index + 1)?.first ?: lines.size
            val message = lines.subList(start, end).joinToString("\n")
            if (rules.unpaid.containsMatchIn(message)) return@mapIndexedNotNull null
            // statuses and starts share indices, so this reads the status line of the same
            // message. Income requires the whole line to be "到账成功" or "收款成功".
            val income = Regex("到账成功|收款成功").matches(lines[statuses[index]])
            val amount = Regex(
                (
                    if (income) rules.paymentMessageIncomeHeading else
                        rules.paymentMessageSuccessHeading
                    ).pattern,
                RegexOption.MULTILINE,
            ).findAll(message).toList().singleOrNull()?.groupValues?.get(1)
                ?.replace(",", "")?.toBigDecimalOrNull()
                ?.takeIf { it.signum() > 0 && it <= BigDecimal("999999999") }
                ?.stripTrailingZeros()?.toPlainString() ?: return@mapIndexedNotNull null
            // The joined date lines give messages with the same merchant and amount different keys
            // when their times differ.
            val occurrence = lines.subList(start, end)
                .filter { rules.paymentMessageDate.matches(it) }
                .joinToString("").replace(Regex("\\s+"), "")
            val method = rules.paymentMessageMethod.find(message)?.groupValues?.get(1)
                ?.replace(Regex("\\s+"), "").orEmpty()
            val reference = rules.reference.find(message)?.groupValues?.get(1)
                ?.replace(Regex("\\s+"), "")
            // A reference gives a key hashed from "order:" plus the reference, so the merchant and
            // amount do not affect it.
            val key = if (reference == null) {
                MessageDigest.getInstance("SHA-256").digest(
                    "alipay-message|$merchant|$amount|$occurrence|$method".toByteArray(Charsets.UTF_8)
                )
            } else {
                MessageDigest.getInstance("SHA-256").digest("order:$reference".toByteArray(Charsets.UTF_8))
            }.joinToString("") { "%02x".format(it) }
            Order(
                ParsedPayment("支付宝", amount, if (income) "收款" else "消费", if (income) "income" else "expense", merchant),
                message + "\n自动记账订单列表标识:$key", key,
            )
        }
    }

    /**
     * key is the deduplication key. rawText is the order's text with the identity lines appended.
     */
    data class Order(val payment: ParsedPayment, val rawText: String, val key: String)

    private val rules = SharedPaymentPagePatterns
    private val XIAN_YU_PACKAGE = "com.taobao.idlefish"
    /**
     * The tabs must appear in this order, with anything in between.
     */
    private val XIAN_YU_ORDER_TABS = Regex("全部.*待付款.*待发货.*待收货.*待评价.*退款中")
    private val XIAN_YU_ORDER_STATUS = Regex("交易成功|交易完成|交易关闭|交易取消|已取消|待付款|待支付|退款成功|已退款")
    /**
     * Only these two statuses produce orders, and the other status words in XIAN_YU_ORDER_STATUS
     * only mark chunk boundaries.
     */
    private val XIAN_YU_COMPLETED_STATUSES = setOf("交易成功", "交易完成")
    private val XIAN_YU_SALE_CONTEXT = Regex("搜索卖出的宝贝|联系买家")
    private val XIAN_YU_DETAIL_CONTEXT = Regex("成交价|订单编号|订单号")
    /**
     * The lookahead rejects an amount followed by a digit, a dot or a percent sign. "实付：¥1,299.00"
     * captures "1,299.00", while "实付 ¥12.999" yields no match at all rather than 12.99.
     */
    private val XIAN_YU_PAID_AMOUNT = Regex("(?:成交价|实付(?:款|金额)?|实际支付|实际付款)\\s*[:：]?\\s*[¥￥]?\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)(?![0-9.%％])")
    private val XIAN_YU_SETTLED = Regex("交易成功|交易完成|评价完成|已签收")
    private val XIAN_YU_UNSETTLED = Regex("交易关闭|交易取消|已取消|待付款|待支付|未付款|退款成功|已退款")
    private val XIAN_YU_DETAIL_UI = Regex("鱼小铺|交易成功|交易完成|交易关闭|评价完成|订单详情|订单编号|成交价|复制|服务保障|退货运费险|保障结束|24小时发货|联系卖家|查看钱款|查看评价|更多|为你推荐")
    /**
     * Requires a ¥ or ￥ sign and allows at most two decimals.
     */
    private val CURRENCY_PRICE = Regex("[¥￥]\\s*[0-9][0-9,]*(?:\\.[0-9]{1,2})?")
    private val TAOBAO_DETAIL_UI = Regex("好评率|满意度|进店逛逛|订单|已签收|实付|合计|共减|申请售后|加入购物车|再买一单|价格明细")
    /**
     * In parse and hasExplicitPaidOrderDetail, everything from the first match onward is excluded
     * from the search for amounts.
     */
    private val DETAIL_FOOTER = Regex("交易快照|商品快照|订单保障|更多信息|对订单有疑惑")
    private val TAOBAO_ORDER_SUMMARY = Regex("实付(?:价|款|金额)?|实际支付|实际付款|合计(?:实付)?|共减|订单信息|订单保障")
    private val DOUYIN_PACKAGES = setOf("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite")
    /**
     * 打包中 must start the text or follow whitespace or an arrow.
     */
    private val DOUYIN_PACKED_STATUS = Regex("(?:^|[\\s>＞])打包中")
    private val MEITUAN_PACKAGES = setOf("com.sankuai.meituan", "com.sankuai.meituan.takeoutnew")
}
