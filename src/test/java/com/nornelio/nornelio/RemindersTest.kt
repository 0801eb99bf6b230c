/*
 * Drives the reminder features end to end on Robolectric. Each test boots MainActivity and calls
 * the `nornelio/app` channel through DartSide as Dart would. It then plays the system's part by
 * handing saved PendingIntent intents straight to the receivers, the popup activity and the popup
 * service. Assertions read the shadowed AlarmManager, NotificationManager, window manager and
 * shared preferences, so the scheduler's stored list, its alarms and its notifications are checked
 * against each other. Several tests set a due time a few hundred milliseconds ahead and then sleep
 * past it, because firing and restoring compare trigger times with the real clock.
 */
package com.nornelio.nornelio

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.NumberPicker
import android.widget.TextView
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The reminder jobs, driven through MainActivity's `nornelio/app` channel, the receivers and the popups. */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    /**
     * Application context of the booted activity; every receiver call and preference read in the
     * tests goes through it.
     */
    private lateinit var context: Context
    private lateinit var dart: DartSide
    /**
     * Read afresh on each use, so every assertion sees exactly the alarms that are scheduled at
     * that moment.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    /** The reminder overlay window the popup service has added. */
    private val overlay get() = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views
        .single { (it.layoutParams as? WindowManager.LayoutParams)?.title == ReminderPopupService.WINDOW_TITLE }
    /**
     * getNotification(id) gives null once a notification is cancelled, which the completion,
     * snooze and live countdown checks rely on.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /**
     * The notification permission is granted before any reminder is scheduled, so posted
     * notifications can be inspected. The DartSide wraps the activity's own engine, so replies
     * come from MainActivity's real channel handlers.
     */
    @Before
    fun boot() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        context = activity.applicationContext
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        dart = DartSide(activity.flutterEngine!!)
    }

    /**
     * Overlay permission is static shadow state; turning it off after every test keeps the overlay
     * test's setting from carrying into the others.
     */
    @After
    fun overlays() = ShadowSettings.setCanDrawOverlays(false)

    /**
     * Sends one call on the app channel and keeps only the reply's value, for example true or
     * false from scheduleReminder.
     */
    private fun app(method: String, args: Map<String, Any?> = emptyMap()) = dart.call(MainActivity.APP_CHANNEL, method, args).value

    /**
     * Builds the reminder map that scheduleReminder takes, with the notification id from nid and
     * systemAlarmEnabled off. The default title puts the id after a fixed prefix, so "r1" becomes
     * "喝水 r1", which later assertions read back from notifications and popups.
     */
    private fun schedule(id: String, at: Long, title: String = "喝水 $id") = app(
        "scheduleReminder",
        mapOf("reminder" to mapOf("recordId" to id, "notificationId" to nid(id), "title" to title, "body" to "记得$title", "triggerAtMillis" to at, "systemAlarmEnabled" to false)),
    )

    /**
     * Keeps the hash's low 16 bits, so ids land in 0..65535. For "r1" the hash is 114*31+49 =
     * 3583, which the mask leaves unchanged.
     */
    private fun nid(id: String) = id.hashCode() and 0xFFFF

    /**
     * Finds an alarm by the scheduleId extra of its PendingIntent's intent, or gives null when
     * none is left. Snoozes set from a popup use the record id followed by ":popup-snooze" as
     * their schedule id.
     */
    private fun alarmFor(scheduleId: String) =
        alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.getStringExtra("scheduleId") == scheduleId }

    /** Schedules reminders due in a moment, waits until they are due and fires the first alarm. */
    private fun fireDue(vararg ids: String): Notification {
        // A time 300 ms ahead is still in the future, so scheduleReminder accepts it. The 350 ms
        // sleep below then makes it due when the receiver runs.
        val at = System.currentTimeMillis() + 300
        ids.forEach { assertEquals(true, schedule(it, at)) }
        Thread.sleep(350)
        // Hands the first reminder's saved alarm intent to the receiver directly, as the system
        // would at the trigger time. The notification is then looked up under the first id's
        // notification id.
        ReminderAlarmReceiver().onReceive(context, shadowOf(alarmFor(ids[0])!!.operation).savedIntent)
        return notifications.getNotification(nid(ids[0]))
    }

    private fun View.find(tag: String): View? = findViewWithTag(tag)

    /**
     * Collects the text of every TextView under a view, depth first, so assertions can check what
     * a popup or overlay shows without knowing its layout.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * The notification's first action, handed to ReminderActionReceiver, queues
     * "complete_reminder:r1:done" in the widget preferences for Dart. It also clears the alarm,
     * the notification and the stored entry together.
     */
    @Test
    fun alarmFiresANotificationWhoseDoneActionCompletesTheReminder() {
        val notification = fireDue("r1")
        assertEquals("喝水 r1", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("完成", "稍后提醒"), notification.actions.map { it.title.toString() })

        ReminderActionReceiver().onReceive(context, shadowOf(notification.actions[0].actionIntent).savedIntent)
        assertEquals("complete_reminder:r1:done", context.getSharedPreferences("nornelio_home_widgets", 0).getString("pendingWidgetAction", null))
        assertNull(alarmFor("r1"))
        assertNull(notifications.getNotification(nid("r1")))
        assertFalse(ReminderAlarmScheduler.contains(context, "r1"))
    }

    /**
     * Covers four things: a due time one minute past is refused, the two permission queries
     * answer, an unreadable stored entry is skipped, and retainRecords and cancelReminder remove
     * alarms as well as entries.
     */
    @Test
    fun pastOrStoppedRemindersAreRefusedAndReminderStateAnswers() {
        assertEquals(false, schedule("old", System.currentTimeMillis() - 60_000))
        assertFalse(ReminderAlarmScheduler.contains(context, "old"))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(true, app("canShowReminderAlerts"))
        // canShowReminderAlerts follows whether notifications are enabled, and it is switched back
        // on before the later checks.
        notifications.setNotificationsEnabled(false)
        assertEquals(false, app("canShowReminderAlerts"))
        notifications.setNotificationsEnabled(true)
        assertEquals(context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent(), app("canShowLockScreenPopup"))

        val later = System.currentTimeMillis() + 3_600_000
        schedule("keep", later)
        // An entry stored in a form this version can't read (no title) is skipped alone.
        val store = context.getSharedPreferences("nornelio_reminder_alarms", 0)
        // Appends an object holding only recordId to the stored JSON array, then schedules again.
        // "keep" still being found afterwards shows that the bad entry is passed over while the
        // rest of the list is read.
        store.edit().putString("reminders", JSONArray(store.getString("reminders", null)).put(JSONObject().put("recordId", "old")).toString()).commit()
        schedule("drop", later)
        assertTrue(ReminderAlarmScheduler.contains(context, "keep"))
        // Only "keep" is retained, so the alarm for "drop" goes and exactly one alarm, keep's, is
        // left.
        app("retainRecords", mapOf("recordIds" to listOf("keep")))
        assertEquals(listOf("keep"), alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("scheduleId") })
        app("cancelReminder", mapOf("recordId" to "keep"))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun lockedPopupListsDueRemindersAndSnoozesToACustomTime() {
        val notification = fireDue("a", "bb")
        // Two reminders in one minute share a notification whose tap opens the popup.
        assertEquals("2 项待办提醒", notification.extras.getString(Notification.EXTRA_TITLE))
        // The popup is started with the very intent that the notification's full-screen action
        // carries.
        val popup = Robolectric.buildActivity(ReminderPopupActivity::class.java, shadowOf(notification.fullScreenIntent).savedIntent).setup().get()
        val root = popup.window.decorView
        assertTrue(root.texts().containsAll(listOf("喝水 a", "喝水 bb", "2 项待办提醒")))

        // Popup buttons are tagged with the record id and the button label, so this opens the
        // snooze choices for "bb" alone.
        root.find("bb:稍后提醒")!!.performClick()
        popup.window.decorView.find("reminder-snooze-7")!!.performClick()
        // The custom picker opens at the current minute, which is already past: the snooze is refused.
        popup.window.decorView.find("reminder-custom-confirm")!!.performClick()
        assertEquals("未能设置稍后提醒，请选择未来时间", ShadowToast.getTextOfLatestToast())
        assertNull(alarmFor("bb:popup-snooze"))

        val tomorrow = LocalDate.now().plusDays(1)
        // When today is the last day of the month, tomorrow is not in the shown month. The
        // calendar's next-month button, found by its content description, is pressed first.
        if (popup.window.decorView.find("reminder-day-$tomorrow") == null) {
            popup.window.decorView.findViewWithTag<View>("reminder-calendar").let { calendar ->
                val next = ArrayList<View>().also { calendar.findViewsWithText(it, "下个月", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
                next.single().performClick()
            }
        }
        popup.window.decorView.find("reminder-day-$tomorrow")!!.performClick()
        val wheel = { unit: String -> (popup.window.decorView.find("reminder-wheel-$unit") as NumberPicker).value }
        // The expected trigger is tomorrow at the hour and minute the wheels show, converted to
        // epoch milliseconds in the device's time zone, so the confirmed snooze must be computed
        // the same way to match.
        val expected = tomorrow.atTime(wheel("时"), wheel("分")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        popup.window.decorView.find("reminder-custom-confirm")!!.performClick()
        assertEquals(expected, alarmFor("bb:popup-snooze")!!.triggerAtTime)
        // The snoozed one leaves the popup; the other is still listed.
        assertEquals(listOf("喝水 a"), popup.window.decorView.texts().filter { it.startsWith("喝水") })
    }

    /**
     * With overlay permission, the fired alarm starts ReminderPopupService. The service's window
     * lists the reminder, and choosing a one-step snooze removes the notification and stops the
     * service.
     */
    @Test
    fun overlayServiceShowsTheDueReminderAndSnoozesByChoice() {
        ShadowSettings.setCanDrawOverlays(true)
        fireDue("s1")
        // The receiver only asks for the service to start; the test builds and starts it itself
        // with the recorded intent.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(ReminderPopupService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(ReminderPopupService::class.java, started).create().startCommand(0, 1).get()
        val window = overlay
        assertTrue(window.texts().containsAll(listOf("喝水 s1", "完成", "稍后提醒")))
        ArrayList<View>().also { window.findViewsWithText(it, "稍后提醒", View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        // snoozeTime depends on the clock, so the alarm time is checked to fall between its value
        // taken just before the click and just after it.
        val before = ReminderPopupActivity.snoozeTime(1)
        overlay.find("reminder-snooze-1")!!.performClick()
        val at = alarmFor("s1:popup-snooze")!!.triggerAtTime
        assertTrue(at in before..ReminderPopupActivity.snoozeTime(1))
        assertNull(notifications.getNotification(nid("s1")))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /**
     * Cancelling every alarm in the manager clears them as a reboot would, while the stored list
     * stays. The restore receiver must re-arm the future reminder at its original time and post
     * the reminder whose time passed meanwhile.
     */
    @Test
    fun rebootRestoresFutureAlarmsAndDeliversMissedOnes() {
        val later = System.currentTimeMillis() + 3_600_000
        schedule("future", later)
        schedule("missed", System.currentTimeMillis() + 300)
        val manager = context.getSystemService(AlarmManager::class.java)
        alarms.scheduledAlarms.forEach { manager.cancel(it.operation) }
        Thread.sleep(350)

        ReminderAlarmRestoreReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(later, alarmFor("future")!!.triggerAtTime)
        assertEquals("喝水 missed", notifications.getNotification(nid("missed")).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun liveCountdownAppearsAndGoesWhenDisabledOrPast() {
        // The live countdown is posted under notification id 230010 with a counting-down
        // chronometer. It must go away both when disabled and when its due time is already past.
        val values = mapOf("enabled" to true, "recordId" to "r9", "title" to "开会", "dueAt" to System.currentTimeMillis() + 600_000)
        app("syncReminderLiveActivity", mapOf("values" to values))
        val shown = notifications.getNotification(230010)
        assertEquals("开会", shown.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(shown.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))

        app("syncReminderLiveActivity", mapOf("values" to values + ("enabled" to false)))
        assertNull(notifications.getNotification(230010))
        // Shown again first, so that the next call's removal comes from the past due time and not
        // from the earlier disabling.
        app("syncReminderLiveActivity", mapOf("values" to values))
        app("syncReminderLiveActivity", mapOf("values" to values + ("dueAt" to System.currentTimeMillis() - 1)))
        assertNull(notifications.getNotification(230010))
    }

    @Test
    fun lockScreenTodosShowTodaysOpenTodosWithTheSavedCompletion() {
        val tasks = listOf("a" to false, "b" to false, "c" to true).joinToString(",") { (id, done) ->
            """{"id":"$id","title":"任务$id","time":"09:00","completed":$done}"""
        }
        val prefs = context.getSharedPreferences("nornelio_home_widgets", 0)
        prefs.edit().putString("lockScreenTodos", """{"enabled":true,"tasks":[$tasks]}""")
            .putString("calendarTodoIds", "a\u001fb\u001fc")
            .putString("calendarTodoCompleted", "true\u001ffalse\u001ffalse").commit()
        app("refreshLockScreenTodos")
        val shown = notifications.getNotification(LockScreenTodos.ID)
        assertEquals("2", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("09:00  任务b", "09:00  任务c"), shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
        val refresh = alarms.scheduledAlarms.single()
        assertEquals(LockScreenTodosReceiver::class.java.name, shadowOf(refresh.operation).savedIntent.component!!.className)

        // Once every todo is completed, the alarm's refresh removes the notification and stops refreshing.
        prefs.edit().putString("calendarTodoCompleted", "true\u001ftrue\u001ftrue").commit()
        LockScreenTodosReceiver().onReceive(context, shadowOf(refresh.operation).savedIntent)
        assertNull(notifications.getNotification(LockScreenTodos.ID))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
