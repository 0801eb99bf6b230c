/*
 * Turns a JSON array of expense and income categories into root lists keyed by kind and child
 * lists keyed by root id, and persists the raw text only after it parses. Every root and child
 * gets a group key derived from its root's id, so children share their parent's group. When a kind
 * has no roots, roots returns a single placeholder entry instead.
 */
package com.nornelio.nornelio

import android.content.Context
import org.json.JSONArray

internal class AutomaticLedgerPromptCategories private constructor(
    private val byFlow: Map<String, List<AutomaticLedgerPromptCategory>>,
    val children: Map<String, List<AutomaticLedgerPromptCategory>>
) {
    /**
     * Returns the roots for "expense" or "income" in JSON order; an unknown or empty kind yields
     * one placeholder with an empty id and "other" in its third field.
     */
    fun roots(flow: String): List<AutomaticLedgerPromptCategory> {
        val values = byFlow[flow].orEmpty()
        return values.takeIf { it.isNotEmpty() } ?: listOf(
            AutomaticLedgerPromptCategory("", "未分类", "other")
        )
    }

    companion object {
        /** Stores the category catalogue Dart sends for the prompts; false when it does not parse. */
        fun save(context: Context, value: String): Boolean {
            // Parsing first keeps an unreadable catalogue out of preferences; commit writes
            // synchronously, and its result is what the caller gets back.
            parse(value) ?: return false
            return context.getSharedPreferences("automatic_ledger", Context.MODE_PRIVATE).edit()
                .putString("ledger_categories", value).commit()
        }

        fun parse(value: String?): AutomaticLedgerPromptCategories? {
            if (value == null) return null
            return try {
                val root = JSONArray(value)
                val roots = linkedMapOf<String, MutableList<AutomaticLedgerPromptCategory>>()
                val children = linkedMapOf<String, List<AutomaticLedgerPromptCategory>>()
                for (index in 0 until root.length()) {
                    val item = root.getJSONObject(index)
                    val id = item.getString("id")
                    val kind = item.getString("kind")
                    // Any other kind throws, which rejects the whole catalogue, not just this
                    // entry.
                    require(kind == "expense" || kind == "income")
                    // For example "a-expense-social" becomes "gift", "a-income-other" stays
                    // "income-other", "a-expense-food" becomes "food", and an id with no dash
                    // keeps the whole id.
                    val group = when {
                        id.endsWith("expense-social") -> "gift"
                        id.endsWith("income-other") -> "income-other"
                        else -> id.substringAfterLast('-')
                    }
                    // The group fills the icon field, and a non-empty string icon from JSON fills
                    // iconPngBase64; any other icon value becomes null.
                    roots.getOrPut(kind) { mutableListOf() }.add(
                        AutomaticLedgerPromptCategory(
                            id,
                            item.getString("label"),
                            group,
                            (item.opt("icon") as? String)?.takeIf { it.isNotEmpty() }
                        )
                    )
                    // A missing children array throws, so every root must carry one, even if it is
                    // empty; a repeated root id replaces the earlier child list.
                    val child = item.getJSONArray("children")
                    children[id] = (0 until child.length()).map { childIndex ->
                        val entry = child.getJSONObject(childIndex)
                        AutomaticLedgerPromptCategory(
                            entry.getString("id"),
                            entry.getString("label"),
                            group,
                            (entry.opt("icon") as? String)?.takeIf { it.isNotEmpty() }
                        )
                    }
                }
                AutomaticLedgerPromptCategories(roots, children)
            } catch (e: Exception) {
                null
            }
        }
    }
}
