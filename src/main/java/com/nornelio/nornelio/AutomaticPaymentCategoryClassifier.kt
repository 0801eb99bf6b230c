/*
 * Picks a spending category for a payment record from its merchant, provider and raw text, and
 * only for expense flows. `classify` keeps the text before the first recommendation match and
 * cleans it. It then scores the merchant and the text with keyword rules. A single explicit hint
 * or a matching description field can override that result. Food results are finally turned into
 * the delivery subcategory when provider or delivery signals call for it.
 */
package com.nornelio.nornelio

object AutomaticPaymentCategoryClassifier {
    fun classify(
        flow: String,
        kind: String,
        merchant: String?,
        rawText: String,
        provider: String? = null,
    ): AutomaticPaymentCategory? {
        if (flow != "expense") return null
        // When kind is "消费", a matching merchant short-circuits all text analysis.
        if (kind == "消费" && SharedPaymentCategoryPatterns.footCareMerchant.containsMatchIn(merchant.orEmpty())) {
            return rootCategory("expense-entertainment")
        }

        // Non-null only when a payment success amount is parsed; it then falls back to the given
        // merchant. Its nullness decides whether the cleaned text joins delivery detection.
        val paymentMerchant = PaymentTextParser.paymentSuccessAmount(rawText)
            ?.let { PaymentTextParser.paymentSuccessMerchant(rawText) ?: merchant.orEmpty() }
        // A limit of 2 keeps only the text before the first recommendation match, so recommended
        // items below it cannot sway the category.
        val sourceText = rawText
            .split(SharedPaymentCategoryPatterns.recommendations, 2)
            .first()
        val comparableText = clean(sourceText)
        val appHint = Regex(".*(?:美团|饿了么).*").matches(provider.orEmpty())
        val foodDelivery = looksLikeFoodDeliveryOrder(merchant.orEmpty() + " " + if (paymentMerchant == null) comparableText else "")
        // Unknown hint keys are dropped, and the set collapses repeats of one hint so that it
        // still counts as single.
        val explicitHints = SharedPaymentCategoryPatterns.hint.findAll(sourceText).mapNotNull { hint ->
            val key = hint.groupValues[1]
                .trim()
                .replace(SharedPaymentCategoryPatterns.hintDecoration, "")
                .trim()
            SharedPaymentCategoryPatterns.hints[key]
        }.toSet()
        val merchantCategory = classifyExpense(paymentMerchant ?: merchant.orEmpty())
            ?: classifyExpense(field(SharedPaymentCategoryPatterns.merchant, sourceText))
        val textCategory = classifyExpense(comparableText)
        // The merchant category wins unless the text category refines it, e.g. merchant root "X"
        // and text "X-sub" yields "X-sub".
        var result = when {
            merchantCategory == null -> textCategory
            textCategory?.id?.startsWith("${merchantCategory.id}-") == true -> textCategory
            else -> merchantCategory
        }
        // A single explicit hint wins unless the current result is already a subcategory of it.
        result = explicitHints.singleOrNull()?.let(::rootCategory)?.let { hinted ->
            if (result?.id?.startsWith("${hinted.id}-") == true) result else hinted
        } ?: result
        // Any description field that classifies replaces everything above, including an explicit
        // hint.
        field(SharedPaymentCategoryPatterns.description, sourceText)
            .let(::classifyExpense)
            ?.let { result = it }
        result?.let {
            // Any result under the food root becomes the delivery subcategory when the provider or
            // the order text signals delivery.
            if ((appHint || foodDelivery) && it.rootId == "expense-food") {
                return category("expense-food", "餐饮", "expense-food-delivery", "外卖")
            }
            return it
        }
        // With no category found, delivery signals alone still yield the delivery subcategory.
        if (foodDelivery || SharedPaymentCategoryPatterns.delivery.containsMatchIn(comparableText)) {
            return category("expense-food", "餐饮", "expense-food-delivery", "外卖")
        }
        return null
    }

    /**
     * Returns true on delivery words plus a total or paid word, or plus a completion phrase with
     * an amount. Otherwise it needs "合计", a shop suffix and at least three amounts.
     */
    private fun looksLikeFoodDeliveryOrder(text: String): Boolean {
        if (text.contains("美团") || text.contains("饿了么") || text.contains("外卖") || text.contains("打包费") || text.contains("用户配送费") || text.contains("配送费") || text.contains("放心吃") || text.contains("商家赠送")) {
            if (text.contains("合计") || text.contains("订单金额") || text.contains("实付") || text.contains("应付")) return true
            if (Regex("订单(?:已)?(?:完成|送达|确认)|配送完成|支付成功").containsMatchIn(text) &&
                Regex("[¥￥]\\s*[0-9]|[0-9]+(?:\\.[0-9]{1,2})?\\s*元").containsMatchIn(text)
            ) {
                return true
            }
        }
        if (!text.contains("合计")) return false
        val restaurantSignals = Regex("(?:店|馆|铺|商行)(?:[\\s,，.。:：)）]|$)|直播中").containsMatchIn(text)
        // Currency-prefixed amounts and bare-number lines are counted separately, and either can
        // reach the threshold of three.
        val moneyCount = Regex("[¥￥]\\s*[0-9]").findAll(text).count()
        val moneyLineCount = text.lines().count {
            Regex("^[0-9][0-9,]*(?:\\.[0-9]{1,2})?\\s*(?:元)?$").matches(it.trim())
        }
        return restaurantSignals && (moneyCount >= 3 || moneyLineCount >= 3)
    }

    /**
     * Joins every captured value with newlines, after dropping ignored-field and promotion
     * captures.
     */
    private fun field(pattern: Regex, text: String): String = pattern.findAll(text)
        .map { it.groupValues[1].trim() }
        .filterNot { SharedPaymentCategoryPatterns.ignoredField.containsMatchIn(it) || SharedPaymentCategoryPatterns.promotion.containsMatchIn(it) }
        .joinToString("\n")

    private fun clean(text: String): String {
        val lines = mutableListOf<String>()
        var skipNext = false
        text.lines().map { it.trim() }.filter(String::isNotEmpty).forEach { line ->
            if (skipNext) {
                skipNext = false
                return@forEach
            }
            if (SharedPaymentCategoryPatterns.ignoredField.containsMatchIn(line)) {
                // A field-only label also drops the next line, which holds its value.
                skipNext = SharedPaymentCategoryPatterns.fieldOnly.containsMatchIn(line)
                return@forEach
            }
            // Cuts the line at the start of any promotion text.
            val clean = SharedPaymentCategoryPatterns.promotion.find(line)?.let { match ->
                line.substring(0, match.range.first).trim()
            } ?: line
            if (clean.isNotEmpty()) lines += clean
        }
        return lines.joinToString("\n")
    }

    private fun rootCategory(id: String): AutomaticPaymentCategory {
        // getValue throws when the id is missing from roots.
        val name = SharedPaymentCategoryPatterns.roots.getValue(id)
        return category(id, name, id, name)
    }

    private fun classifyExpense(source: String): AutomaticPaymentCategory? {
        val normalized = source.lowercase()
        val matches = mutableListOf<AutomaticPaymentCategory>()
        var matchedSpecific = false
        var bestScore = 0

        // The delivery rule is excluded here, so delivery is only ever assigned through the
        // signals in classify.
        SharedExpenseCategoryRules.rules.filterNot { it.category.id == "expense-food-delivery" }.forEach { rule ->
            val score = rule.keywords.maxOfOrNull { keyword ->
                val lower = keyword.lowercase()
                // ASCII keywords must not touch letters or digits, so "bus" would not match
                // "business".
                val matched = if (SharedPaymentCategoryPatterns.asciiKeyword.matches(lower)) {
                    Regex("(?<![a-z0-9])${Regex.escape(lower)}(?![a-z0-9])").containsMatchIn(normalized)
                } else {
                    normalized.contains(lower)
                }
                // A rule scores the length of its longest matching keyword.
                if (matched) lower.length else 0
            } ?: 0
            if (score == 0) return@forEach

            val specific = rule.category.id != rule.category.rootId
            // Once a subcategory matched, root-only rules are ignored. The first subcategory match
            // discards earlier root matches whatever their score.
            if (matchedSpecific && !specific) return@forEach
            if (specific && !matchedSpecific) {
                matches.clear()
                bestScore = 0
            }
            if (score < bestScore) return@forEach
            if (score > bestScore) {
                bestScore = score
                matches.clear()
            }
            matches += rule.category
            matchedSpecific = specific
        }

        if (matches.isEmpty()) return null
        if (matches.size == 1) return matches.single()
        // Tied matches under one root give that root. Ties across roots give "expense-other".
        return rootCategory(matches.map { it.rootId }.toSet().singleOrNull() ?: "expense-other")
    }

    private fun category(rootId: String, rootName: String, id: String, name: String) =
        AutomaticPaymentCategory(rootId, rootName, id, name)
}
