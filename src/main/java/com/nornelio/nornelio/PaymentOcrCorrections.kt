/*
 * Normalizes OCR text from payment receipts. It repairs a few known misreadings, then maps
 * near-miss field labels and status phrases onto the canonical spellings in
 * SharedPaymentOcrVocabulary. normalize makes two passes over the lines. The first pass collects
 * every label and status it recognizes. From these it decides whether the text looks like a
 * receipt, which makes the second pass's matching more lenient. The private helpers field, valid,
 * status and nearest do the matching, and normalize calls them in both passes.
 */
package com.nornelio.nornelio

object PaymentOcrCorrections {
    private val fields: Map<String, String> = SharedPaymentOcrVocabulary.fields
    private val statuses: Map<String, Boolean> = SharedPaymentOcrVocabulary.statuses
    private val patterns: Map<String, Regex> = SharedPaymentOcrVocabulary.valuePatterns
    /**
     * Matches one CJK ideograph; field stops scanning a label at the first character outside this
     * range.
     */
    private val han = Regex("[\\u4e00-\\u9fa5]")
    private val statusPhrase = patterns.getValue("statusPhrase")
    private val leadingValue = Regex("^[ \\t:：]*")
    /**
     * Strips spaces, tabs and bracket- or bar-like glyphs that OCR often puts in front of a label.
     */
    private val leadingLabel = Regex("^[ \\t<〈＜く|｜]*")
    /**
     * A fuzzy label counts only when the text after it starts with a space, tab, colon, digit or
     * yen sign.
     */
    private val labelBoundary = Regex("^[ \\t:：0-9¥￥]")
    private val blockedCompletion = Regex("未|待|不|中|失败|取消|关闭")
    private val douyinPaymentTimeLine =
        Regex("^([ \\t<〈＜く|｜]*)(?:支付[ \\t]*时[ \\t]*(?:间|闻))([ \\t]*[:：]?[ \\t]*)(.*)$")
    private val douyinTimestamp = Regex(
        "^20\\d{2}\\s*[-./年]\\s*[0-9|]{1,2}\\s*[-./月]\\s*[0-9|]{1,2}日?\\s*[0-9|]{1,2}[:：][0-9|]{1,2}\\|?$",
    )

    /**
     * start and end give the character range in the line that held the label; normalize replaces
     * exactly that range with label.
     */
    private data class Field(val label: String, val kind: String, val start: Int, val end: Int)

    fun normalize(text: String): String {
        val decimalRepair = patterns.getValue("misreadDecimalZero")
        val paidCurrencyRepair = patterns.getValue("misreadPaidCurrency")
        // The decimal repair runs first, then the currency repair, then the per-line repairs, so
        // each later step sees the earlier output.
        val fixed = paidCurrencyRepair.replace(
            decimalRepair.replace(text) { match ->
                match.groupValues[1] + "0." + match.groupValues[3]
            }
        ) { match -> match.groupValues[1] + "¥" + match.groupValues[2] }
            .lines()
            .joinToString("\n") { line ->
                // Only the exact Douyin timestamp shape is eligible for this repair.
                val timeLine = douyinPaymentTimeLine.matchEntire(line)
                if (timeLine != null) {
                    // The OCR `|` glyph is read as 1 only when the whole value
                    // then forms a payment timestamp.
                    val timeValue = timeLine.groupValues[3].trim().replace("|", "1")
                    // For example, a value ending in |2:3| becomes 12:31 and is kept only if the
                    // whole value then fits the timestamp shape; otherwise the line goes on
                    // unchanged.
                    if (douyinTimestamp.matches(timeValue)) {
                        return@joinToString timeLine.groupValues[1] + "支付时间" + timeLine.groupValues[2] + timeValue
                    }
                }
                // A misread 工商银行 after a payment-method label is repaired
                // only when a card type follows it.
                Regex("((?:支付|付款)方式[ \\t]*[:：]?[ \\t]*)国[I|1l]商银行(?=储蓄卡|借记卡|信用卡)")
                    .replace(line) { it.groupValues[1] + "工商银行" }
            }
        val lines = fixed.split('\n')
        // Maps each row to the index of the next non-blank row, or -1; for rows a, blank, b this
        // gives 2, 2, -1.
        val nextValue = lines.indices.map { index ->
            (index + 1 until lines.size).firstOrNull { lines[it].isNotBlank() } ?: -1
        }
        val recognizedLabels = linkedSetOf<String>()
        val completeMalformedStatus = linkedSetOf<Int>()
        // The first pass only collects evidence and changes no text.
        for (index in lines.indices) {
            if (patterns.getValue("signedHeading").matches(lines[index])) recognizedLabels.add("signedHeading")
            // A whole line may itself be a status phrase.
            val inlineStatus = status(lines[index].trim())
            if (inlineStatus != null) recognizedLabels.add(inlineStatus)
            val candidate = field(
                lines[index],
                if (nextValue[index] < 0) "" else lines[nextValue[index]],
                contextual = false,
            )
            if (candidate != null) {
                recognizedLabels.add(candidate.label)
                if (candidate.kind == "status") {
                    // The label itself is not rewritten here, so end still indexes into the
                    // original line.
                    val tail = lines[index].substring(candidate.end)
                    // A status label with no value on its own row takes its
                    // status from the next non-blank row.
                    if (value(tail).isEmpty() && nextValue[index] >= 0) completeMalformedStatus.add(nextValue[index])
                }
            }
        }
        val terminalMarker = lines.any { it.trim() in setOf("完成", "返回商家", "查看账单") }
        val receiptAmount = Regex("[¥￥]")
        val receiptAmountRow = Regex("^[ \\t]*[¥￥](?:[ \\t]*\\d|[ \\t]*$)")
        // The text counts as a receipt when at least two distinct labels or statuses were seen. It
        // also counts when a terminal button text appears together with an amount row or a status
        // row that carries a currency sign.
        val protectedReceipt = recognizedLabels.size >= 2 ||
            (terminalMarker && lines.any {
                receiptAmountRow.containsMatchIn(it) ||
                    (status(it.trim()) != null && receiptAmount.containsMatchIn(it))
            })

        return lines.indices.joinToString("\n") { index ->
            val line = lines[index]
            val match = field(
                line,
                if (nextValue[index] < 0) "" else lines[nextValue[index]],
                contextual = protectedReceipt,
            )
            if (match != null) {
                // The misread label is replaced in place, so any prefix glyphs and the value after
                // it are kept.
                val corrected = line.replaceRange(match.start, match.end, match.label)
                if (match.kind == "status") {
                    val statusStart = match.start + match.label.length
                    val tail = corrected.substring(statusStart)
                    val completedStatus = status(value(tail))
                    if (completedStatus != null) {
                        // find cannot fail because leadingValue can match an empty string, and the
                        // original separator between label and status is kept.
                        corrected.substring(0, statusStart) + leadingValue.find(tail)!!.value + completedStatus
                    } else corrected
                } else {
                    corrected
                }
            } else if (index !in completeMalformedStatus &&
                recognizedLabels.any { fields[it] == "status" } &&
                nextValue[index] >= 0 &&
                patterns.getValue("amount").containsMatchIn(value(lines[nextValue[index]]))) {
                // Once a status label is known, a row followed by an amount
                // is left unchanged.
                line
            } else if (protectedReceipt || index in completeMalformedStatus) {
                // With receipt context, or a value-less status label above,
                // a status-shaped row is mapped to its canonical status.
                val trimmed = line.trim()
                val repairedStatus = status(trimmed)
                if (repairedStatus != null) line.replaceFirst(trimmed, repairedStatus) else line
            } else line
        }
    }

    /**
     * Drops leading spaces, tabs and colons, then trims, giving the bare value after a label.
     */
    private fun value(value: String): String = value.replaceFirst(leadingValue, "").trim()

    /**
     * Returns the canonical status plus the phrase's trailing group, or null when the text is not
     * a whole status phrase or no unique vocabulary entry is close enough.
     */
    private fun status(value: String): String? {
        val match = statusPhrase.matchEntire(value) ?: return null
        val observed = match.groupValues[1].replace(Regex("[ \\t]"), "")
        val status = nearest(observed, statuses.keys) ?: return null
        // Fuzzy status mapping must never turn a genuine, unrelated phrase
        // into a success status.
        if (statuses.getValue(status) && status != observed) {
            if (blockedCompletion.containsMatchIn(observed)) return null
            // Each 已 in the canonical status must line up with 已 or 己 at the same position in the
            // observed text, so a fuzzy match cannot invent a completed state.
            for (index in status.indices) {
                if (status[index] == '已' && observed[index] !in setOf('已', '己')) return null
            }
        }
        return status + match.groupValues[2]
    }

    /**
     * Kinds without a pattern fall back to contextual rules. These pass only on receipt-like text.
     * There, a heading needs an empty value or 全部账单, and other kinds need a value that starts with
     * a letter or ideograph and is neither a label nor a status.
     */
    private fun valid(kind: String, value: String, contextual: Boolean): Boolean =
        when (kind) {
            "status" -> status(value) != null
            "heading" -> patterns[kind]?.containsMatchIn(value) ?: (contextual && (value.isEmpty() || value == "全部账单"))
            else -> patterns[kind]?.containsMatchIn(value) ?: (
                contextual &&
                    value.isNotEmpty() &&
                    Regex("^[\\u4e00-\\u9fa5A-Za-z]").containsMatchIn(value) &&
                    !fields.containsKey(value) &&
                    status(value) == null
                )
        }

    /**
     * Grows a label one ideograph at a time, up to eight, skipping spaces and tabs. Each prefix is
     * checked against the field vocabulary. An exact prefix match is returned at once. Fuzzy
     * matches are collected, and the result is kept only when there is exactly one.
     */
    private fun field(line: String, next: String, contextual: Boolean): Field? {
        val start = leadingLabel.find(line)!!.value.length
        var label = ""
        val matches = mutableListOf<Field>()
        for (index in start until line.length) {
            if (label.length >= 8) break
            val character = line[index]
            if (character == ' ' || character == '\t') continue
            if (!han.matches(character.toString())) break
            label += character
            val candidate = nearest(label, fields.keys) ?: continue
            val tail = line.substring(index + 1)
            // Exact and status labels are accepted anywhere; a fuzzy label needs the line to end
            // or a boundary character to follow it.
            if (label == candidate || tail.isEmpty() || labelBoundary.containsMatchIn(tail) || fields[candidate] == "status") {
                // A label alone on its row is validated against the next non-blank row's value.
                var candidateValue = value(if (tail.isBlank()) next else tail)
                val kind = fields.getValue(candidate)
                // A heading with nothing after it must not take the next
                // row's amount as its value.
                val separateAmount = kind == "heading" &&
                    tail.isBlank() &&
                    patterns.getValue("amount").containsMatchIn(value(next))
                // A bare heading is validated with an empty value rather than the next row's text.
                if (kind == "heading" && tail.isBlank()) candidateValue = value(tail)
                if (!separateAmount && valid(kind, candidateValue, contextual)) {
                    val match = Field(candidate, kind, start, index + 1)
                    if (label == candidate) return match
                    matches.add(match)
                }
            }
        }
        // Two or more fuzzy candidates count as ambiguous, and the row is left alone.
        return matches.singleOrNull()
    }

    /**
     * Tries an exact hit, then an alias. For values of four or more characters it then looks for
     * the vocabulary entry of equal length that differs in exactly one position. A 3-character
     * value that is neither exact nor an alias returns null, and two one-off candidates also give
     * null.
     */
    private fun nearest(value: String, vocabulary: Set<String>): String? {
        if (value in vocabulary) return value
        val exactAlias = SharedPaymentOcrVocabulary.aliases[value]
        if (exactAlias != null && exactAlias in vocabulary) return exactAlias
        if (value.length < 4) return null
        val closest = vocabulary.filter { candidate ->
            candidate.length == value.length &&
                value.indices.count { position -> value[position] != candidate[position] } == 1
        }
        return closest.singleOrNull()
    }
}
