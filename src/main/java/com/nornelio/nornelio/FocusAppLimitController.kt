package com.nornelio.nornelio

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import org.json.JSONArray
import java.time.LocalDate

/**
 * Enforces the daily limits Dart sets for chosen apps. The monitor service ticks while the screen
 * is on; each tick adds the time a limited app stayed in the foreground since the last one, and
 * an app past its limit for the day is sent back to the home screen.
 */
object FocusAppLimitController {
    private const val PREFS = "nornelio_focus_app_limits"

    /** Ticks further apart than this (screen off, service restarted) do not count as use. */
    private const val MAX_TICK_GAP_MS = 5_000L
    private var monitor: PaymentForegroundMonitor? = null
    private var lastPackage: String? = null
    private var lastTickAt = 0L

    /** Limits from Dart: a list of {packageName, minutes}. An empty list stops the monitor. */
    fun setLimits(context: Context, limits: List<Map<String, Any?>>) {
        prefs(context).edit().putString("limits", JSONArray(limits).toString()).commit()
        FocusAppLimitMonitorService.update(context)
    }

    private fun limits(context: Context): Map<String, Long> {
        val array = JSONArray(prefs(context).getString("limits", "[]"))
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            .associate { it.optString("packageName") to it.optLong("minutes") * 60_000L }
            .filterKeys { it.isNotEmpty() }
    }

    fun isServiceRequired(context: Context): Boolean = limits(context).isNotEmpty()

    fun onServiceStopped(context: Context) {
        lastPackage = null
        lastTickAt = 0L
    }

    /** The app in the foreground from usage events; null without usage access. */
    fun foregroundPackage(context: Context, foregroundMonitor: PaymentForegroundMonitor?): String? {
        val source = foregroundMonitor ?: monitor ?: PaymentForegroundMonitor(context.applicationContext).also { monitor = it }
        return source.current()?.packageName
    }

    fun tick(context: Context, packageName: String?, now: Long = System.currentTimeMillis()) {
        val limits = limits(context)
        val elapsed = if (packageName != null && packageName == lastPackage) (now - lastTickAt).takeIf { it in 0..MAX_TICK_GAP_MS } ?: 0L else 0L
        lastPackage = packageName
        lastTickAt = now
        val limit = limits[packageName ?: return] ?: return
        val prefs = prefs(context)
        val today = LocalDate.now().toString()
        // Usage is kept per day; a new day starts every app from zero.
        if (prefs.getString("day", null) != today) prefs.edit().clear().putString("limits", prefs.getString("limits", "[]")).putString("day", today).commit()
        val used = prefs.getLong("used_$packageName", 0L) + elapsed
        prefs.edit().putLong("used_$packageName", used).apply()
        if (used < limit) return
        context.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        Toast.makeText(context, "今日使用已达 ${limit / 60_000L} 分钟上限，专注一下吧", Toast.LENGTH_LONG).show()
    }

    /** Launchable apps with their foreground seconds over the last 7 days, most used first, then by name. */
    fun launchableApps(context: Context, now: Long = System.currentTimeMillis()): List<Map<String, Any?>> {
        val usage = runCatching {
            context.getSystemService(UsageStatsManager::class.java).queryAndAggregateUsageStats(now - 7 * 86_400_000L, now)
        }.getOrNull().orEmpty()
        val packageManager = context.packageManager
        return packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .distinctBy { it.activityInfo.packageName }
            .filter { it.activityInfo.packageName != context.packageName }
            .map {
                mapOf(
                    "packageName" to it.activityInfo.packageName,
                    "name" to it.loadLabel(packageManager).toString(),
                    "weeklyUsageSeconds" to ((usage[it.activityInfo.packageName]?.totalTimeInForeground ?: 0L) / 1_000L).toInt(),
                )
            }
            .sortedWith(LaunchableAppsThenByComparator(WeeklyUsageDescendingComparator()))
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
