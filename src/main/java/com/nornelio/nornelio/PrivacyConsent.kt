/*
 * Stores acceptance of the privacy text in private SharedPreferences. isAccepted is true only when
 * the stored version equals VERSION, so changing VERSION asks the user again.
 */
package com.nornelio.nornelio

import android.content.Context

object PrivacyConsent {
    const val VERSION = "2026-11-02"
    const val PREFERENCES = "nornelio_privacy_consent"

    fun isAccepted(context: Context): Boolean {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // No stored value gives null, which is false.
        return preferences.getString("accepted_version", null) == VERSION
    }

    fun accept(context: Context): Boolean {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // 同步提交，返回值即写入结果。
        return preferences
            .edit()
            .putString("accepted_version", VERSION)
            .commit()
    }
}
