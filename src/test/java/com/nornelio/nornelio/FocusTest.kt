/*
 * Exercises the focus timer and app-limit features: phase alarms with their live notification,
 * catch-up after reboot, the app-limit monitor, boot restarts and the list of launchable apps.
 * Tests call FocusAlarmScheduler and FocusAppLimitController directly or through the app channel,
 * then observe the shadow AlarmManager and NotificationManager and the application's started
 * activities and services. The config helper builds one configuration with 1500, 300 and 900
 * second phases and a long break after two work sessions, so the expected alarm times can be
 * traced from these numbers.
 */
package com.nornelio.nornelio

import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FocusTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so tests that never use the channel do not build an activity.
     */
    private val dart by lazy { DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!) }

    private fun config(phase: String, endsAt: Long, cycle: Int = 0, autoStartWork: Boolean = false) = mapOf(
        "phase" to phase, "endsAt" to endsAt, "completedInCycle" to cycle, "title" to "读书",
        "workSeconds" to 1500, "shortBreakSeconds" to 300, "longBreakSeconds" to 900, "sessionsBeforeLongBreak" to 2,
        "autoStartBreaks" to true, "autoStartWork" to autoStartWork,
    )

    /**
     * Gives null when no alarm is scheduled, which the stop checks rely on.
     */
    private fun nextAlarm() = shadowOf(context.getSystemService(AlarmManager::class.java)!!).peekNextScheduledAlarm()
    /**
     * Reads the title of the live notification posted under id 230011, or null once it is
     * cancelled.
     */
    private fun liveTitle() = shadowOf(context.getSystemService(NotificationManager::class.java)!!).getNotification(230011)
        ?.extras?.getString("android.title")

    @Test
    fun phaseAlarmAdvancesToTheNextPhaseAndUpdatesTheLiveNotification() {
        val now = System.currentTimeMillis()
        dart.call(MainActivity.APP_CHANNEL, "startFocusAlarm", mapOf("config" to config("work", now + 60_000)))
        // A phase ending in the future is scheduled exactly at its end time.
        assertEquals(now + 60_000, nextAlarm()!!.triggerAtTime)
        assertEquals("专注进行中", liveTitle())

        // The phase ended a moment ago when the alarm is delivered: the short break runs now.
        dart.call(MainActivity.APP_CHANNEL, "startFocusAlarm", mapOf("config" to config("work", now - 1_000)))
        // The break is timed from the old end, not from now: now minus 1,000 plus 300,000 ms.
        assertEquals(now - 1_000 + 300_000, nextAlarm()!!.triggerAtTime)
        assertEquals("短休息进行中", liveTitle())

        // A break that ends without autoStartWork stops the timer and its notification.
        dart.call(MainActivity.APP_CHANNEL, "startFocusAlarm", mapOf("config" to config("shortBreak", now - 1_000)))
        assertNull(nextAlarm())
        assertNull(liveTitle())
    }

    @Test
    fun restoreAfterRebootCatchesUpMissedPhases() {
        val now = System.currentTimeMillis()
        // Work ended 400 s ago, the 300 s break 100 s ago; the second work phase is running, and
        // after it the cycle of two reaches the long break.
        FocusAlarmScheduler.start(context, config("work", now - 400_000, autoStartWork = true))
        // The work phase that ended 400 s ago plus the 300 s break ends 100 s ago, and the next
        // 1500 s work phase then ends at now minus 100,000 plus 1,500,000 ms.
        assertEquals(now - 100_000 + 1_500_000, nextAlarm()!!.triggerAtTime)
        // A boot broadcast makes the restore receiver reschedule from the stored configuration.
        FocusAlarmRestoreReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        val stored = context.getSharedPreferences("nornelio_focus_alarm", Context.MODE_PRIVATE).getString("config", "")!!
        // The stored state is still in work with one of the two sessions before the long break
        // completed.
        assertTrue(stored, stored.contains("\"phase\":\"work\"") && stored.contains("\"completedInCycle\":1"))
        assertEquals("专注进行中", liveTitle())
    }

    @Test
    fun limitedAppPastItsLimitIsSentHomeWhileTheScreenIsOn() {
        val app = shadowOf(context as android.app.Application)
        shadowOf(context.getSystemService(AppOpsManager::class.java)!!)
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(context.getSystemService(UsageStatsManager::class.java)!!)
            .addEvent("com.example.video", System.currentTimeMillis() - 1_000, android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND)
        // A zero-minute limit means any foreground use is over the limit; setting limits starts
        // the monitor service.
        dart.call(MainActivity.APP_CHANNEL, "setFocusAppLimits", mapOf("limits" to listOf(mapOf("packageName" to "com.example.video", "minutes" to 0))))
        assertEquals(FocusAppLimitMonitorService::class.java.name, app.nextStartedService.component!!.className)

        // Screen off: the monitor does not tick.
        shadowOf(context.getSystemService(PowerManager::class.java)!!).setIsInteractive(false)
        // The service is built and started directly so its loop can be driven by idling the
        // looper.
        val controller = Robolectric.buildService(FocusAppLimitMonitorService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // While the screen is off, no home launch happens even though the app is over its limit.
        assertNull(app.nextStartedActivity)

        shadowOf(context.getSystemService(PowerManager::class.java)!!).setIsInteractive(true)
        // The screen-on broadcast is sent from the service's context and wakes the monitor.
        controller.get().sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Sending the user home is done by starting a HOME-category activity.
        assertTrue(app.nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))

        // With no limit left, the monitor stops itself.
        FocusAppLimitController.setLimits(context, emptyList())
        // The idle lets the monitor see the empty list and stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun bootStartsTheEnabledKeepAliveServiceAndTheLimitMonitor() {
        val app = shadowOf(context as android.app.Application)
        FocusAppLimitController.setLimits(context, listOf(mapOf("packageName" to "com.example.game", "minutes" to 30)))
        BackgroundKeepAliveService.setEnabled(context, true)
        // Drains services already started by the two calls above, so the checks below see only
        // those started by boot.
        while (app.nextStartedService != null) Unit
        // The boot broadcast is addressed to this package so the app's own receivers get it.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // The app limits monitor restarts; keep-alive waits for privacy consent.
        assertEquals(listOf(FocusAppLimitMonitorService::class.java.name), generateSequence { app.nextStartedService }.map { it.component!!.className }.toList())
        // Once consent is given, the next boot starts keep-alive as well.
        PrivacyConsent.accept(context)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val started = generateSequence { app.nextStartedService }.map { it.component!!.className }.toSet()
        assertTrue(started.toString(), BackgroundKeepAliveService::class.java.name in started && FocusAppLimitMonitorService::class.java.name in started)
    }

    @Test
    fun dailyLimitCountsForegroundTimeBetweenTicks() {
        // A one-minute limit is 60,000 ms of foreground use.
        FocusAppLimitController.setLimits(context, listOf(mapOf("packageName" to "com.example.game", "minutes" to 1)))
        val app = shadowOf(context as android.app.Application)
        val start = System.currentTimeMillis()
        // Ticks 750 ms apart for 59 s stay under the minute; a 10 s gap does not count as use.
        for (i in 0..79) FocusAppLimitController.tick(context, "com.example.game", start + i * 750L)
        FocusAppLimitController.tick(context, "com.example.game", start + 79 * 750L + 10_000)
        assertNull(app.nextStartedActivity)
        // Three more 750 ms ticks bring the count to 61,500 ms, past 60,000, so the third tick
        // sends the user home.
        for (i in 1..3) FocusAppLimitController.tick(context, "com.example.game", start + 79 * 750L + 10_000 + i * 750L)
        assertTrue(app.nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun launchableAppsComeSortedByWeeklyUsageThenName() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Three launcher activities are registered, with the label set both on the ResolveInfo and
        // on its activity info.
        for ((pkg, label) in listOf("com.b" to "beta", "com.a" to "Alpha", "com.c" to "Gamma")) {
            shadowOf(context.packageManager!!).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = label }
                nonLocalizedLabel = label
            })
        }
        val now = System.currentTimeMillis()
        // Only com.c has usage: 120,000 ms in the foreground, which the list reports as 120
        // seconds.
        shadowOf(context.getSystemService(UsageStatsManager::class.java)!!).addUsageStats(
            UsageStatsManager.INTERVAL_BEST,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.c").setFirstTimeStamp(now - 86_400_000)
                .setLastTimeStamp(now - 1_000).setTotalTimeInForeground(120_000).build(),
        )
        val apps = dart.call(MainActivity.APP_CHANNEL, "launchableApps").value as List<*>
        // Gamma comes first by usage; Alpha and beta, both at 0, follow by name.
        assertEquals(listOf("Gamma" to 120, "Alpha" to 0, "beta" to 0), apps.map { (it as Map<*, *>)["name"] to it["weeklyUsageSeconds"] })
    }
}
