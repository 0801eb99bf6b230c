/*
 * Holds the list of ledger accounts offered in automatic-ledger prompts and guesses which of them
 * a payment page's text refers to. The list can be built four ways: from JSON via parse, from a
 * method-channel list via fromMethodChannel, by reading the app's SQLite database via
 * fromDatabase, or by copying icons in withArtworkFrom. Each way trims names and ids, and all but
 * fromDatabase reject blank or duplicate ids. suggested extracts a single payment method from the
 * text and matches it against normalized account names, using bank and card-tail rules for bank
 * cards. save stores the JSON form in shared preferences, which parse reads back.
 */
package com.nornelio.nornelio

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

class AutomaticLedgerPromptAccounts private constructor(
    val values: List<AutomaticLedgerPromptAccount>,
) {
    /**
     * Returns null rather than guessing when the choice is ambiguous. Account names that normalize
     * to fewer than two characters never match by containment.
     */
    fun suggested(provider: String, rawText: String): AutomaticLedgerPromptAccount? {
        val paymentMethod = paymentMethod(rawText)
        // The text counts as a bank card when bankKey recognizes it or a card word appears. In
        // that case no later fallback is tried, even when the match fails.
        if (
            paymentMethod != null &&
            (bankKey(normalize(paymentMethod)) != null ||
                Regex("""银行|农商行|信用社|储蓄卡|借记卡|信用卡|贷记卡|银行卡""").containsMatchIn(paymentMethod))
        ) {
            // Bank cards need both the bank and the last four digits to match exactly one account.
            val tail = cardTail(normalize(paymentMethod)) ?: return null
            val bank = bankKey(normalize(paymentMethod)) ?: return null
            return values.filter { candidate ->
                cardTail(normalize(candidate.name)) == tail && bankKey(normalize(candidate.name)) == bank
            }.singleOrNull()
        }
        // Among account names contained in the payment method, the longest wins. So "信用卡" would
        // lose to a longer name that also contains it.
        if (paymentMethod != null) {
            val normalizedPayment = normalize(paymentMethod)
            values.filter { candidate ->
                val name = normalize(candidate.name)
                name.length >= 2 && normalizedPayment.contains(name)
            }.maxByOrNull { normalize(it.name).length }?.let { return it }
            // For 花呗 payments the provider name must equal an account name exactly. A miss returns
            // null without falling back to the full text.
            if (normalizedPayment.contains("花呗")) {
                val normalizedProvider = normalize(provider)
                return values.filter { normalize(it.name) == normalizedProvider }.singleOrNull()
            }
        }
        // Last resort when no payment method was found: the longest account name contained
        // anywhere in the raw text or the provider.
        val text = normalize("$rawText\n$provider")
        return values.filter { candidate ->
            val name = normalize(candidate.name)
            name.length >= 2 && text.contains(name)
        }.maxByOrNull { normalize(it.name).length }
    }

    /**
     * With empty text the search reduces to account names contained in the normalized provider.
     * True means no account matched the provider alone.
     */
    fun includeProviderFallback(provider: String): Boolean = suggested(provider, "") == null

    /**
     * The icon key is omitted when an account has no icon, which parse accepts on the way back.
     */
    fun toJson(): String = JSONArray().apply {
        values.forEach { account ->
            put(JSONObject().apply {
                put("id", account.id)
                put("name", account.name)
                account.iconPngBase64?.let { put("icon", it) }
            })
        }
    }.toString()

    /**
     * Icons come only from the snapshot, matched by id. Accounts missing from the snapshot, or
     * every account when the snapshot is null, end up with no icon.
     */
    fun withArtworkFrom(snapshot: AutomaticLedgerPromptAccounts?): AutomaticLedgerPromptAccounts {
        val iconsById = snapshot?.values?.associate { account ->
            account.id to account.iconPngBase64
        }.orEmpty()
        return AutomaticLedgerPromptAccounts(values.map { account ->
            account.copy(iconPngBase64 = iconsById[account.id])
        })
    }

    companion object {
        /**
         * Any failure, such as bad JSON, a non-object entry, a blank id or name, or a duplicate id
         * after trimming, discards the whole list. An empty array yields an empty list, not null.
         */
        fun parse(value: String?): AutomaticLedgerPromptAccounts? {
            if (value == null) return null
            return runCatching {
                val array = JSONArray(value)
                val accounts = (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    val id = item.opt("id") as? String
                    val name = item.opt("name") as? String
                    require(id != null && id.trim().isNotEmpty())
                    require(name != null && name.trim().isNotEmpty())
                    AutomaticLedgerPromptAccount(
                        id = id.trim(),
                        name = name.trim(),
                        iconPngBase64 = (item.opt("icon") as? String)?.takeIf(String::isNotEmpty),
                    )
                }
                // Duplicate ids are checked after trimming, so " a" and "a" collide.
                require(accounts.map { it.id }.toSet().count() == accounts.size)
                AutomaticLedgerPromptAccounts(accounts)
            }.getOrNull()
        }

        /** Stores the accounts Dart sends for the prompts; false when the list is malformed. */
        fun save(context: Context, value: Any?): Boolean {
            val accounts = fromMethodChannel(value) ?: return false
            // commit writes synchronously, and its result becomes the return value.
            return context.getSharedPreferences("automatic_ledger", Context.MODE_PRIVATE).edit()
                .putString("ledger_accounts", accounts.toJson()).commit()
        }

        fun fromMethodChannel(value: Any?): AutomaticLedgerPromptAccounts? {
            val entries = value as? List<*> ?: return null
            val accounts = entries.map { entry ->
                val map = entry as? Map<*, *> ?: return null
                val id = map["id"] as? String
                val name = map["name"] as? String
                if (id == null || id.trim().isEmpty()) return null
                if (name == null || name.trim().isEmpty()) return null
                AutomaticLedgerPromptAccount(
                    id = id.trim(),
                    name = name.trim(),
                    iconPngBase64 = (map["icon"] as? String)?.takeIf(String::isNotEmpty),
                )
            }
            return if (accounts.map { it.id }.toSet().count() == accounts.size) {
                AutomaticLedgerPromptAccounts(accounts)
            } else {
                null
            }
        }

        /**
         * Returns null when the database file is missing or the query throws. Accounts read here
         * carry only id and name.
         */
        fun fromDatabase(context: Context): AutomaticLedgerPromptAccounts? {
            val database = context.getDatabasePath("nornelio.db")
            if (!database.isFile) return null
            return runCatching {
                // The query skips archived accounts, hidden or archived books, and any account
                // used as a savings deposit account (the LEFT JOIN row must be absent). Results
                // are sorted by book order, then account order.
                SQLiteDatabase.openDatabase(
                    database.absolutePath,
                    null,
                    SQLiteDatabase.OPEN_READONLY,
                ).use { connection ->
                    connection.rawQuery(
                        """
                        SELECT account.id, account.name
                        FROM asset_accounts AS account
                        INNER JOIN ledger_books AS book
                            ON book.id = account.ledger_book_id
                        LEFT JOIN savings_deposits AS deposit
                            ON deposit.deposit_account_id = account.id
                        WHERE account.archived = 0
                            AND book.hidden = 0
                            AND book.archived = 0
                            AND deposit.deposit_account_id IS NULL
                        ORDER BY book.sort_order ASC, account.sort_order ASC
                        """.trimIndent(),
                        null,
                    ).use { cursor ->
                        val idIndex = cursor.getColumnIndexOrThrow("id")
                        val nameIndex = cursor.getColumnIndexOrThrow("name")
                        buildList {
                            while (cursor.moveToNext()) {
                                val id = cursor.getString(idIndex)?.trim().orEmpty()
                                val name = cursor.getString(nameIndex)?.trim().orEmpty()
                                // Rows with a blank id or name are skipped silently. distinctBy
                                // below keeps the first row for a repeated id.
                                if (id.isNotEmpty() && name.isNotEmpty()) add(
                                    AutomaticLedgerPromptAccount(id, name),
                                )
                            }
                        }
                    }
                }.distinctBy { it.id }.let(::AutomaticLedgerPromptAccounts)
            }.getOrNull()
        }

        /**
         * Lowercases and keeps only ASCII letters, digits and CJK characters, so "ICBC 储蓄卡(1234)"
         * becomes "icbc储蓄卡1234".
         */
        private fun normalize(value: String): String = value.lowercase()
            .replace(Regex("[^a-z0-9\\u3400-\\u9fff]"), "")

        private val paymentLabel = Regex(
            """(?:退款方式|付款方式|支付方式|扣款账户|扣款账号)\s*[:：]?\s*""",
        )
        private val nextField = Regex(
            """(?:创建时间|支付时间|交易时间|转账时间|订单号|交易单号|转账单号|对方账户|收款账户|收款方|商户|商品说明|收单机构|支付奖励|推荐服务|账单分类)""",
        )

        // Returns the payment method named after the label, cut at the next field, if exactly one distinct one is found.
        private fun paymentMethod(text: String): String? {
            // OCR spacing is collapsed first by replacing each match of the shared pattern with
            // its first group.
            val candidate = SharedPaymentPagePatterns.alipayOcrSpacing
                .replace(text, "$1")
            val methods = paymentLabel.findAll(candidate).mapNotNull { label ->
                val suffix = candidate.substring(label.range.last + 1)
                val line = suffix.lineSequence().firstOrNull()?.trim().orEmpty()
                val end = nextField.find(line)?.range?.first ?: line.length
                line.take(end).trim().takeIf(String::isNotEmpty)
            }.distinct().toList()
            return methods.singleOrNull()
        }

        // Longest known bank alias wins; otherwise any "...银行/农商行/信用社" name is used.
        private fun bankKey(value: String): String? = mapOf(
            "邮政储蓄" to "psbc", "邮储" to "psbc", "邮政银行" to "psbc",
            "工商" to "icbc", "工行" to "icbc",
            "建设" to "ccb", "建行" to "ccb",
            "中国银行" to "boc", "中行" to "boc",
            "农业" to "abc", "农行" to "abc",
            "招商" to "cmb", "招行" to "cmb",
            "交通" to "bocom", "交行" to "bocom",
            "浦发" to "spdb", "广发" to "cgb", "光大" to "ceb",
            "民生" to "cmbc", "兴业" to "cib", "平安" to "pingan",
            "中信" to "citic", "浙商" to "czbank",
        ).entries.sortedByDescending { it.key.length }
            .firstOrNull { value.contains(it.key) }?.value
            ?: Regex("""[\u3400-\u9fff]{2,20}(?:银行|农商行|信用社)""")
                .find(value)?.value?.removePrefix("中国")

        /**
         * Only a single run of four or more digits is trusted. "12345678" gives "5678", while two
         * separate digit runs give null.
         */
        private fun cardTail(value: String): String? {
            val digits = Regex("""\d{4,}""").findAll(value).toList()
            return digits.singleOrNull()?.value?.takeLast(4)
        }
    }
}
