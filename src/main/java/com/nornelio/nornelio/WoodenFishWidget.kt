/*
 * Handles one knock on the wooden fish widget: counts it, records a receipt, plays a knock and
 * vibrates, then refreshes the widget. knock updates the total, today's count and the day under
 * lock, stores a receipt "wooden_fish_counts:total:day:today" under RECEIPT_KEY and queues it in
 * pendingWidgetAction; acknowledge clears the key only when handed that same receipt. A lazily
 * built SoundPool plays the knock sample, interval gives the auto-knock period and stop ends the
 * auto-knock service.
 */
package com.nornelio.nornelio

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object WoodenFishWidget {
    const val RECEIPT_KEY = "woodenFishPendingReceipt"
    const val RECEIPT_PREFIX = "wooden_fish_counts:"
    val lock = Any()
    var deliveredReceipt: String? = null
    /**
     * sound is the loaded sample id, loaded turns true when loading finishes and waiting counts
     * knocks made before then.
     */
    private var pool: SoundPool? = null; private var sound = 0; private var loaded = false; private var waiting = 0

    fun prefs(context: Context) = context.getSharedPreferences("nornelio_home_widgets", Context.MODE_PRIVATE)
    /**
     * Without woodenFishDay, the day of counterSyncAt is used; with neither, the empty result
     * never equals a formatted day, so today's count restarts.
     */
    fun savedDay(prefs: android.content.SharedPreferences): String = prefs.getString("woodenFishDay", null)
        ?: sharedPreferenceLong(prefs, "counterSyncAt").takeIf { it > 0 }?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(it)) } ?: ""

    fun knock(context: Context, now: Date = Date()) {
        val prefs = prefs(context)
        synchronized(lock) {
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
            val total = sharedPreferenceLong(prefs, "woodenFishTotal").coerceAtLeast(0) + 1L
            // If the saved day matches and woodenFishToday is 4, today becomes 5; on a new day it
            // is 1; negative stored counts count as 0.
            val today = if (savedDay(prefs) == day) sharedPreferenceLong(prefs, "woodenFishToday").coerceAtLeast(0) + 1L else 1L
            val receipt = "$RECEIPT_PREFIX$total:$day:$today"
            // Pending actions are separated by the unit separator; only the latest count receipt is kept.
            val pending = prefs.getString("pendingWidgetAction", "").orEmpty().split('\u001F')
                .filter { it.isNotEmpty() && !it.startsWith(RECEIPT_PREFIX) } + receipt
            // commit writes synchronously inside the lock, so the next knock reads these counts
            // and the refresh below sees them.
            prefs.edit().putLong("woodenFishTotal", total).putLong("woodenFishToday", today)
                .putString("woodenFishDay", day).putString(RECEIPT_KEY, receipt)
                .putString("pendingWidgetAction", pending.joinToString("\u001F")).commit()
        }
        if (prefs.getBoolean("woodenFishSoundEnabled", true)) play(context)
        // Vibration needs both the wooden fish setting and the shared widget haptics setting.
        if (prefs.getBoolean("woodenFishVibrationEnabled", true) && prefs.getBoolean("widgetHapticsEnabled", true)) {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator?.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
            else @Suppress("DEPRECATION") vibrator?.vibrate(20)
        }
        NornelioWidgetProvider.refreshWoodenFish(context, true)
    }

    private fun play(context: Context) {
        // The pool is built on the first knock and loads the sample asynchronously.
        if (pool == null) {
            pool = SoundPool.Builder().setMaxStreams(3).setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            ).build().apply {
                // Knocks made before the sample finished loading are replayed, up to three.
                setOnLoadCompleteListener { _, id, status -> if (status == 0 && id == sound) { loaded = true; repeat(waiting.coerceAtMost(3)) { play(sound, 1f, 1f, 1, 0, 1f) } }; waiting = 0 }
                // A failed load is swallowed, leaving loaded false, so later knocks only raise
                // waiting.
                runCatching { context.assets.openFd("flutter_assets/assets/wooden_fish_audio/knock.wav").use { sound = load(it, 1) } }
            }
        }
        if (loaded) pool?.play(sound, 1f, 1f, 1, 0, 1f) else waiting++
    }

    /**
     * Auto-knock period in milliseconds: slow 1100, fast 360, any other value 650.
     */
    fun interval(context: Context) = when (prefs(context).getString("woodenFishAutoSpeed", "normal")) {
        "slow" -> 1_100L; "fast" -> 360L; else -> 650L
    }

    /**
     * True only when the receipt matches the stored one and its removal commits; otherwise false.
     */
    fun acknowledge(context: Context, receipt: String?) = synchronized(lock) {
        if (receipt != null && prefs(context).getString(RECEIPT_KEY, null) == receipt) prefs(context).edit().remove(RECEIPT_KEY).commit() else false
    }

    /**
     * The service is always stopped, but the flag is cleared and the widget refreshed only when
     * auto mode was marked running.
     */
    fun stop(context: Context) {
        context.stopService(Intent(context, WoodenFishWidgetService::class.java))
        if (prefs(context).getBoolean("woodenFishAutoRunning", false)) {
            prefs(context).edit().putBoolean("woodenFishAutoRunning", false).commit()
            NornelioWidgetProvider.refreshWoodenFish(context)
        }
    }
}
