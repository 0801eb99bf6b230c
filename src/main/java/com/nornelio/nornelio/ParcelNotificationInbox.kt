/*
 * Keeps parcel notification texts as a JSON array under "pending" in private shared preferences,
 * behind an "enabled" flag. capture appends, pending reads and acknowledge removes. These three
 * and setEnabled all lock this object, so each read-modify-write of the array runs alone. A
 * capture that is stored broadcasts ACTION to this app only.
 */
package com.nornelio.nornelio

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ParcelNotificationInbox {
    const val ACTION = "com.nornelio.nornelio.PARCEL_CAPTURED"

    private fun prefs(context: Context) =
        context.getSharedPreferences("nornelio_parcel_inbox", Context.MODE_PRIVATE)

    fun enabled(context: Context) = prefs(context).getBoolean("enabled", false)

    @Synchronized
    fun setEnabled(context: Context, enabled: Boolean) {
        val editor = prefs(context).edit().putBoolean("enabled", enabled)
        // Turning capture off also discards every stored entry.
        if (!enabled) editor.remove("pending")
        editor.commit()
    }

    /**
     * True when a first-list keyword precedes an alphanumeric code, optionally hyphen-joined,
     * whose whitespace-stripped length is 3 to 20, and the text also contains a word from the
     * second list; "AB - 12" becomes "AB-12", length 5, which passes.
     */
    internal fun accepts(text: String) = Regex(
        "(?:取件码|取货码|提货码|取件密码)\\s*[:：为是]?\\s*([A-Za-z0-9]+(?:\\s*[-－—]\\s*[A-Za-z0-9]+)*)"
    ).find(text)?.groupValues?.get(1)?.replace("\\s".toRegex(), "")?.let {
        it.length in 3..20 &&
            Regex("快递|包裹|驿站|柜|取件").containsMatchIn(text)
    } == true

    @Synchronized
    fun capture(context: Context, text: String, identity: String, capturedAt: Long) {
        if (!enabled(context) || !accepts(text)) return
        // A name-based UUID of identity makes repeats of the same notification collapse to one
        // entry.
        val id = UUID.nameUUIDFromBytes(identity.toByteArray()).toString()
        val current = pending(context)
        if (current.any { it["id"] == id }) return
        val array = JSONArray()
        // Keeps the newest 199 so the array, with the new entry, holds at most 200.
        current.takeLast(199).forEach { array.put(JSONObject(it)) }
        array.put(JSONObject().put("id", id).put("text", text.take(16_000)).put("capturedAt", capturedAt))
        if (prefs(context).edit().putString("pending", array.toString()).commit()) {
            context.sendBroadcast(Intent(ACTION).setPackage(context.packageName))
        }
    }

    @Synchronized
    fun pending(context: Context): List<Map<String, Any>> = runCatching {
        val array = JSONArray(prefs(context).getString("pending", "[]"))
        (0 until array.length()).map { index ->
            val value = array.getJSONObject(index)
            mapOf(
                "id" to value.getString("id"),
                "text" to value.getString("text"),
                "capturedAt" to value.optLong("capturedAt")
            )
        }
    }.getOrDefault(emptyList())

    @Synchronized
    fun acknowledge(context: Context, id: String) {
        val array = JSONArray()
        pending(context).filter { it["id"] != id }.forEach { array.put(JSONObject(it)) }
        prefs(context).edit().putString("pending", array.toString()).commit()
    }
}
