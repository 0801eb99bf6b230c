@file:JvmName("QuickCapsuleConfigureActivityKt")

package com.nornelio.nornelio

import org.json.JSONArray
import org.json.JSONObject

/**
 * Drops non-objects and entries without a non-blank id. Any parse error gives an empty list.
 */
fun quickCapsuleChoices(json: String?): List<JSONObject> = runCatching {
    val array = JSONArray(json ?: "[]")
    (0 until array.length()).mapNotNull(array::optJSONObject)
        .filter { it.optString("id").isNotBlank() }
}.getOrDefault(emptyList())

/**
 * A null boundId falls back to the first capsule. An unknown id gives null.
 */
fun selectedQuickCapsule(json: String?, boundId: String?): JSONObject? =
    quickCapsuleChoices(json).let { capsules ->
        if (boundId == null) capsules.firstOrNull()
        else capsules.firstOrNull { it.optString("id") == boundId }
    }

/**
 * The stored summary is shown only for templates, blank or disabled text, or a snapshot from
 * today. Stale ones become a per-kind prompt.
 */
fun quickCapsuleDisplaySummary(capsule: JSONObject, today: String): String {
    val summary = capsule.optString("summary")
    val action = capsule.optString("action")
    if (action.startsWith("create_finance_template:")) return summary
    if (
        summary.isBlank() || summary == "功能已关闭" ||
        capsule.optString("snapshotDate") == today
    ) return summary
    return when (capsule.optString("kind")) {
        "diary", "moment" -> "留住今天的一点感受"
        "finance" -> "查看今日收支"
        "habit" -> "查看今日打卡"
        "reminder" -> "查看今日待办"
        "timetable" -> "查看今日课程"
        else -> summary
    }
}
