/*
 * Stores one reminder and converts it to and from an org.json object, so fromJson reading toJson
 * output yields an equal value. Absent optional keys fall back to defaults, and a missing
 * systemAlarmRegistered key becomes null rather than false.
 */
package com.nornelio.nornelio

import org.json.JSONArray
import org.json.JSONObject

data class PersistedReminder(
    val scheduleId: String,
    val recordId: String,
    val notificationId: Int,
    val title: String,
    val body: String,
    val triggerAtMillis: Long,
    val repeatWeekdays: List<Int> = emptyList(),
    val delivered: Boolean = false,
    val systemAlarmRegistered: Boolean? = null,
    val systemAlarmEnabled: Boolean = true,
    val snoozed: Boolean = false,
) {
    /**
     * Truncating division gives whole minutes, so 125_000 ms gives 2 and any two trigger times in
     * the same minute share a value.
     */
    val reminderMinute: Long
        get() = triggerAtMillis / 60_000L

    // The default reminder body is shown as empty text.
    val displayBody: String
        get() = body.takeUnless { it == "\u8fd9\u662f\u4f60\u5728\u6162\u6162\u8bb0\u8bbe\u7f6e\u7684\u63d0\u9192" }.orEmpty()

    /**
     * systemAlarmRegistered is written only when non-null, which lets fromJson tell an unknown
     * state apart from false.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("scheduleId", scheduleId)
        .put("recordId", recordId)
        .put("notificationId", notificationId)
        .put("title", title)
        .put("body", body)
        .put("triggerAtMillis", triggerAtMillis)
        .put("repeatWeekdays", JSONArray(repeatWeekdays))
        .put("delivered", delivered)
        .put("systemAlarmEnabled", systemAlarmEnabled)
        .put("snoozed", snoozed)
        .also { json -> systemAlarmRegistered?.let { json.put("systemAlarmRegistered", it) } }

    companion object {
        fun fromJson(value: JSONObject): PersistedReminder {
            // getString on recordId runs even when scheduleId is present, so a record without
            // recordId always throws JSONException; scheduleId falls back to recordId.
            val scheduleId = value.optString("scheduleId", value.getString("recordId"))
            // Weekdays keep only values 1 to 7, without repeats, in first-seen order: [3, 3, 9, 1]
            // becomes [3, 1], and non-numeric entries read as 0 and drop out.
            return PersistedReminder(
                scheduleId = scheduleId,
                recordId = value.getString("recordId"),
                notificationId = value.getInt("notificationId"),
                title = value.getString("title"),
                body = value.getString("body"),
                triggerAtMillis = value.getLong("triggerAtMillis"),
                repeatWeekdays = value.optJSONArray("repeatWeekdays")
                    ?.let { array -> List(array.length()) { index -> array.optInt(index) } }
                    .orEmpty()
                    .filter { it in 1..7 }
                    .distinct(),
                delivered = value.optBoolean("delivered", false),
                systemAlarmRegistered = value.takeIf { it.has("systemAlarmRegistered") }
                    ?.optBoolean("systemAlarmRegistered"),
                systemAlarmEnabled = value.optBoolean("systemAlarmEnabled", true),
                snoozed = value.optBoolean("snoozed", false),
            )
        }
    }
}
