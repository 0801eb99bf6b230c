/*
 * Builds and refreshes the ongoing automatic bookkeeping notification, and stores the floating
 * entry's size and appearance, all in one private preferences file. update is the hub: setVisible,
 * setDailySummary and setColorOsCompatibilityEnabled each write a preference and then call it, so
 * the notification shows the latest stored values. The notification appears only while its
 * visibility flag is on and PaymentAccessibilityService is listed as enabled in system settings;
 * otherwise update removes it. The floating entry setters validate, persist, then broadcast a
 * package-scoped intent so this app's listeners reload the configuration.
 */
package com.nornelio.nornelio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import org.json.JSONObject

internal object AutomaticLedgerQuickNotification {
    /**
     * Two channel IDs exist because an app cannot raise an existing channel's importance, so the
     * compatibility flag selects which channel update creates and posts to.
     */
    private const val CHANNEL_ID = "automatic_ledger_shortcuts"
    private const val COLOR_OS_CHANNEL_ID = "automatic_ledger_coloros_compatibility"
    /**
     * Shared by update and cancel so both address the same posted notification.
     */
    private const val NOTIFICATION_ID = 310003
    private const val PREFS = "automatic_ledger"
    private const val NOTIFICATION_VISIBLE = "notification_visible"
    private const val COLOR_OS_COMPATIBILITY = "color_os_compatibility"
    private const val DAILY_EXPENSE = "daily_expense"
    private const val DAILY_INCOME = "daily_income"
    private const val FLOATING_ENTRY_APPEARANCE = "floating_entry_appearance"

    /**
     * These defaults are also the fallback floatingEntryAppearance returns when the stored JSON is
     * missing or unreadable. Because iconPng is an array, the generated equals compares it by
     * reference, not by content.
     */
    data class FloatingEntryAppearance(
        val style: String = "classic",
        val shape: String = "circle",
        val opacity: Float = 1f,
        val title: String = "记账",
        val backgroundColor: Int = Color.rgb(40, 108, 170),
        val iconPng: ByteArray? = null
    )

    fun update(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        /**
         * Both conditions are rechecked on every call, so a disabled accessibility service hides
         * the notification at the next update.
         */
        if (!isVisible(context) || !isAccessibilityEnabled(context)) {
            manager.cancel(NOTIFICATION_ID); return
        }
        val running = PaymentEventQueue.isEnabled(context)
        val status = if (running) "自动记账中" else "自动记账暂停"
        /**
         * Channel creation repeats on each update, which leaves an existing ID in place; the
         * compatibility variant uses default rather than low importance.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val compatibility = isColorOsCompatibilityEnabled(context)
            val channel = NotificationChannel(
                if (compatibility) COLOR_OS_CHANNEL_ID else CHANNEL_ID,
                if (compatibility) "自动记账上层显示" else "自动记账快捷操作",
                if (compatibility) NotificationManager.IMPORTANCE_DEFAULT else NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "自动记账运行状态，以及语音和添加记账快捷入口"
            channel.setShowBadge(false)
            manager.createNotificationChannel(channel)
        }
        /**
         * Read through channelId so the builder posts to the channel created above; before O the
         * ID is ignored.
         */
        val channelId = channelId(context)
        val remoteViews = RemoteViews(context.packageName, R.layout.notification_automatic_ledger)
        remoteViews.setTextViewText(R.id.automatic_ledger_notification_title, status)
        /**
         * An unset key shows 0, and dailyAmount formats the value the same way as
         * dailySummaryText.
         */
        remoteViews.setTextViewText(R.id.automatic_ledger_notification_subtitle, "支出 ${dailyAmount(context, DAILY_EXPENSE)}")
        remoteViews.setTextViewText(R.id.automatic_ledger_notification_income, "收入 ${dailyAmount(context, DAILY_INCOME)}")
        remoteViews.setImageViewResource(
            R.id.automatic_ledger_toggle,
            if (running) R.drawable.ic_notification_toggle_on else R.drawable.ic_notification_toggle_off
        )
        remoteViews.setContentDescription(
            R.id.automatic_ledger_toggle,
            if (running) "自动记账已开启，点按暂停" else "自动记账已暂停，点按开启"
        )
        remoteViews.setOnClickPendingIntent(R.id.automatic_ledger_toggle, toggleIntent(context))
        /**
         * Each PendingIntent has its own request code because PendingIntent matching ignores
         * extras; with a shared code, FLAG_UPDATE_CURRENT would overwrite the voice extra with the
         * add extra.
         */
        remoteViews.setOnClickPendingIntent(R.id.automatic_ledger_voice, actionIntent(context, "voice", 310031))
        remoteViews.setOnClickPendingIntent(R.id.automatic_ledger_add, actionIntent(context, "add", 310032))
        /**
         * Ongoing and silent keep the status pinned with no sound on each refresh; one RemoteViews
         * serves both the collapsed and expanded layouts, and tapping the body runs the add
         * action.
         */
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_edit)
            .setContentTitle(status)
            .setContentText(dailySummaryText(context))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setContentIntent(actionIntent(context, "add", 310030))
            .setCustomContentView(remoteViews)
            .setCustomBigContentView(remoteViews)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .build()
        /**
         * Posting again with the fixed ID replaces the current notification instead of adding
         * another.
         */
        manager.notify(NOTIFICATION_ID, notification)
    }
    fun channelId(context: Context): String = if (isColorOsCompatibilityEnabled(context)) COLOR_OS_CHANNEL_ID else CHANNEL_ID
    fun cancel(context: Context) = context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)

    /**
     * Defaults to true, so the notification appears as soon as accessibility is enabled.
     */
    fun isVisible(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(NOTIFICATION_VISIBLE, true)

    fun setVisible(context: Context, visible: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(NOTIFICATION_VISIBLE, visible).apply()
        // apply updates the in-memory preferences at once, so update already reads the new value.
        update(context)
    }

    fun floatingEntrySize(context: Context): Int {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("floating_entry_size", 18)
        // Stored values 1..3 are size steps of 18
        val normalized = if (saved in 1..3) saved * 18 else saved
        // Examples: a saved 2 becomes 36, 100 clamps to 72 and 0 clamps to 12.
        return normalized.coerceIn(12, 72)
    }

    fun setFloatingEntrySize(context: Context, size: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("floating_entry_size", size.coerceIn(12, 72)).apply()
        notifyFloatingEntryConfigChanged(context)
    }

    fun floatingEntryAppearance(context: Context): FloatingEntryAppearance {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(FLOATING_ENTRY_APPEARANCE, null) ?: return FloatingEntryAppearance()
        // Reading is lenient: each field falls back to its default, and any exception from
        // malformed JSON, a bad color or bad Base64 returns the whole default appearance.
        return runCatching {
            val value = JSONObject(raw)
            FloatingEntryAppearance(
                style = value.optString("style", "classic").takeIf {
                    it in setOf("classic", "iconOnly", "textOnly", "iconText")
                } ?: "classic",
                shape = value.optString("shape", "circle").takeIf {
                    it in setOf("circle", "roundedSquare", "capsule")
                } ?: "circle",
                opacity = value.optDouble("opacity", 1.0).toFloat().coerceIn(0.1f, 1f),
                title = value.optString("title", "记账").trim().takeIf {
                    // The limit counts UTF-8 bytes, not characters: 21 three-byte characters (63
                    // bytes) fit, but 22 do not.
                    it.isNotEmpty() && it.toByteArray(Charsets.UTF_8).size <= 64
                } ?: "记账",
                backgroundColor = Color.parseColor(value.optString("backgroundColor", "#FF286CAA")) or Color.BLACK,
                iconPng = value.optString("iconPngBase64", "").takeIf { it.isNotEmpty() }?.let { Base64.decode(it, Base64.DEFAULT) }
                    ?.takeIf { bytes -> bytes.size <= 256 * 1024 }
            )
        }.getOrDefault(FloatingEntryAppearance())
    }

    /**
     * Invalid input throws IllegalArgumentException from require, parseColor or Base64 decoding
     * before anything is saved or broadcast.
     */
    fun setFloatingEntryAppearance(
        context: Context,
        style: String,
        shape: String,
        opacity: Double,
        title: String,
        backgroundColor: String,
        iconPngBase64: String?
    ) {
        require(style in setOf("classic", "iconOnly", "textOnly", "iconText"))
        require(shape in setOf("circle", "roundedSquare", "capsule"))
        require(opacity.isFinite() && opacity in 0.1..1.0)
        val normalizedTitle = title.trim()
        require(normalizedTitle.isNotEmpty() && normalizedTitle.toByteArray(Charsets.UTF_8).size <= 64)
        val color = Color.parseColor(backgroundColor) or Color.BLACK
        // The bytes are decoded only to check their size; the original Base64 string is what gets
        // stored, and a null or empty value writes no icon key.
        val cleanIcon = iconPngBase64?.takeIf { it.isNotEmpty() }?.also {
            val bytes = Base64.decode(it, Base64.DEFAULT)
            require(bytes.size <= 256 * 1024)
        }
        val value = JSONObject()
        value.put("style", style)
        value.put("shape", shape)
        value.put("opacity", opacity)
        value.put("title", normalizedTitle)
        // %08X writes all eight hex digits, including the forced FF alpha, so the stored value
        // parses back to the same color.
        value.put("backgroundColor", String.format("#%08X", color))
        if (cleanIcon != null) value.put("iconPngBase64", cleanIcon)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(FLOATING_ENTRY_APPEARANCE, value.toString()).apply()
        notifyFloatingEntryConfigChanged(context)
    }

    fun isColorOsCompatibilityEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(COLOR_OS_COMPATIBILITY, false)

    fun setColorOsCompatibilityEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(COLOR_OS_COMPATIBILITY, enabled).apply()
        // The flag is persisted first, so each later step that reads the preference sees the new
        // value; update in particular switches to the other channel ID.
        AccessibilityRecovery.updateSchedule(context, PaymentEventQueue.isEnabled(context))
        BackgroundKeepAliveService.restore(context)
        notifyFloatingEntryConfigChanged(context)
        update(context)
    }

    private fun notifyFloatingEntryConfigChanged(context: Context) {
        val refresh = Intent("com.nornelio.nornelio.FLOATING_ENTRY_CONFIG_CHANGED")
            .setPackage(context.packageName)
        context.sendBroadcast(refresh)
    }

    fun setDailySummary(context: Context, expense: String, income: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(DAILY_EXPENSE, expense)
            .putString(DAILY_INCOME, income)
            .apply()
        update(context)
    }

    private fun dailySummaryText(context: Context): String =
        "支出 ${dailyAmount(context, DAILY_EXPENSE)} · 收入 ${dailyAmount(context, DAILY_INCOME)}"

    private fun dailyAmount(context: Context, key: String): String {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key, "0") ?: "0"
        // Whole numbers drop trailing zeros, while fractions keep their saved text: "12.00" shows
        // 12, "100" shows 100 rather than 1E+2, "12.50" stays 12.50, and non-numeric text is shown
        // unchanged.
        return saved.toBigDecimalOrNull()?.stripTrailingZeros()?.takeIf { it.scale() <= 0 }?.toPlainString() ?: saved
    }

    private fun actionIntent(context: Context, action: String, requestCode: Int): PendingIntent {
        // Falls back to MainActivity when the package has no launch intent; the
        // automaticLedgerAction extra tells the activity which action to run.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)
        // NEW_TASK is required when starting an activity from outside an activity context, and
        // CLEAR_TOP removes activities stacked above an existing instance.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("automaticLedgerAction", action)
        return PendingIntent.getActivity(
            context,
            requestCode,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun toggleIntent(context: Context): PendingIntent {
        // Targets AutomaticLedgerToggleReceiver with no extras; FLAG_IMMUTABLE stops the sender's
        // intent from being altered.
        val intent = Intent(context, AutomaticLedgerToggleReceiver::class.java)
        return PendingIntent.getBroadcast(
            context,
            310033,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun isAccessibilityEnabled(context: Context): Boolean {
        // The global switch is checked first, and then the colon-separated service list;
        // unflattenFromString lets short entries such as package/.Class match the full component.
        if (Settings.Secure.getInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
            return false
        }
        val component = ComponentName(context, PaymentAccessibilityService::class.java)
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == component }
    }
}
