/*
 * Taps widgets and checks what the providers do with each tap. Plain clicks call performClick on
 * the views the widget host shows. Collection-row taps are replayed as ACTION_CLICK broadcasts
 * carrying the row's widgetAction. Effects are read from the redrawn views, the widget
 * preferences, the services started or stopped, and the pending action queue that
 * takePendingWidgetAction drains. After each tap the main looper is idled, so broadcasts and
 * posted redraws finish before the assertions.
 */
package com.nornelio.nornelio

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Widget taps: each goes back to the provider, which does what its action says. */
@RunWith(RobolectricTestRunner::class)
class WidgetTapsTest {
    private val context get() = WidgetHost.context
    private val today = LocalDate.now().toString()

    private fun tap(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A collection row's tap: the row template with the row's widgetAction filled in. */
    private fun tapRow(provider: Class<*>, widgetId: Int, action: String) {
        // The broadcast goes straight to the provider class with the widget id and action as
        // extras, the same as the row's fill-in intent would arrive.
        context.sendBroadcast(
            Intent(context, provider).setAction(NornelioWidgetProvider.ACTION_CLICK)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra("widgetAction", action),
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the queued widget action through the channel; taking clears it.
     */
    private fun pending() = WidgetHost.dart().call(MainActivity.APP_CHANNEL, "takePendingWidgetAction").value

    @Test
    fun scheduleRowCompletesItsTodoIntoThePendingActions() {
        val (id, _) = WidgetHost.place(ScheduleWideWidgetProvider::class.java, R.layout.widget_schedule_wide)
        WidgetHost.save(WidgetHost.todos)
        tapRow(ScheduleWideWidgetProvider::class.java, id, "complete_reminder:r1")
        assertEquals("complete_reminder:r1", pending())
        // A second take gives null, so the queue was emptied by the first.
        assertNull(pending())
    }

    @Test
    fun habitCellChecksInByToggleOrByValue() {
        val (id, _) = WidgetHost.place(HabitWideWidgetProvider::class.java, R.layout.widget_habit_wide)
        WidgetHost.save(mapOf("habitIds" to listOf("h1", "h2"), "habitNames" to listOf("早起", "喝水"), "habitRecordModes" to listOf("completion", "count"), "habitTargetValues" to listOf("1", "3"), "habitValueKeys" to listOf("h2|$today"), "habitValues" to listOf("2"), "habitDoneKeys" to listOf("h1|$today")))
        // h1 is a completion habit already done today, so its tap queues ":undone". h2 counts 2 of
        // 3, so its tap queues value=3.
        tapRow(HabitWideWidgetProvider::class.java, id, "habit_checkin:h1:$today")
        tapRow(HabitWideWidgetProvider::class.java, id, "habit_checkin:h2:$today")
        tapRow(HabitWideWidgetProvider::class.java, id, "habit_checkin:h2:${LocalDate.now().plusDays(7)}")
        assertEquals("habit_checkin:h1:$today:undone\u001Fhabit_checkin:h2:$today:value=3", pending())
    }

    @Test
    fun filterAndDateArrowsChangeWhatIsShown() {
        val (id, view) = WidgetHost.place(ScheduleWideWidgetProvider::class.java, R.layout.widget_schedule_wide)
        WidgetHost.save(WidgetHost.todos)
        tap(view(), R.id.widget_schedule_filter)
        assertEquals("已完成", view().text(R.id.widget_schedule_filter))
        val rows = WidgetHost.rows(ScheduleWideRemoteViewsFactory(context, WidgetHost.intent(id)))
        assertEquals(listOf("交作业"), rows.map { it.text(R.id.widget_schedule_item_title) })
        tap(view(), R.id.widget_schedule_next)
        assertEquals("明天", view().text(R.id.widget_schedule_date))
        tap(view(), R.id.widget_schedule_today_icon)
        assertEquals("今天", view().text(R.id.widget_schedule_date))

        val (habit, habitView) = WidgetHost.place(HabitWideWidgetProvider::class.java, R.layout.widget_habit_wide)
        tap(habitView(), R.id.widget_habit_next_week)
        // Moving to the next week from the current week leaves the offset at 0, and moving back
        // gives -1. The default of 9 shows that each value was actually stored.
        assertEquals(0, NornelioWidgetProvider.widgetPrefs(context).getInt("habitWeekOffset_$habit", 9))
        tap(habitView(), R.id.widget_habit_previous_week)
        assertEquals(-1, NornelioWidgetProvider.widgetPrefs(context).getInt("habitWeekOffset_$habit", 9))
    }

    @Test
    fun woodenFishTapCountsAndAutoRunStops() {
        val (_, view) = WidgetHost.place(WoodenFishWidgetProvider::class.java, R.layout.widget_wooden_fish)
        tap(view(), R.id.widget_wooden_fish_strike)
        assertEquals("今日 1 · 共 1", view().text(R.id.widget_wooden_fish_today))
        // One strike counts 1 today and 1 in total and queues an action naming the count and the
        // date. Acknowledging that same string answers true.
        assertEquals("wooden_fish_counts:1:$today:1", pending())
        assertEquals(true, WidgetHost.dart().call(MainActivity.APP_CHANNEL, "acknowledge", mapOf("receipt" to "wooden_fish_counts:1:$today:1")).value)

        tap(view(), R.id.widget_wooden_fish_auto)
        val started = shadowOf(context).nextStartedService
        assertEquals(WoodenFishWidgetService::class.java.name, started.component!!.className)
        // The tap only records a service start; the service is built from that intent and started
        // here.
        val service = Robolectric.buildService(WoodenFishWidgetService::class.java, started).create().startCommand(0, 1)
        assertEquals("停止", view().text(R.id.widget_wooden_fish_auto))
        // Idling the looper lets one automatic strike run, raising both counts to 2.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("今日 2 · 共 2", view().text(R.id.widget_wooden_fish_today))
        // A second tap on auto stops the run: the label goes back, the running flag is cleared and
        // a stop request is recorded.
        tap(view(), R.id.widget_wooden_fish_auto)
        assertEquals("自动", view().text(R.id.widget_wooden_fish_auto))
        assertFalse(NornelioWidgetProvider.widgetPrefs(context).getBoolean("woodenFishAutoRunning", true))
        assertEquals(WoodenFishWidgetService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
        service.destroy()
    }

    @Test
    fun quickCapsuleConfigureScreenBindsTheChosenCapsule() {
        val (id, view) = WidgetHost.place(QuickCapsuleWidgetProvider::class.java, R.layout.widget_quick_capsule)
        WidgetHost.save(mapOf("quickCapsules" to WidgetHost.capsules))
        // The widget's provider info is registered before the configure activity starts. Choosing
        // item 1 picks the second capsule, q2, and the activity finishes with RESULT_OK.
        WidgetHost.manager.putWidgetInfo(id, AppWidgetProviderInfo().apply { provider = ComponentName(context, QuickCapsuleWidgetProvider::class.java) })
        val activity = Robolectric.buildActivity(
            QuickCapsuleConfigureActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
        ).setup().get()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertEquals("写日记", view().text(R.id.widget_capsule_title))
    }

    @Test
    fun pinRequestBindsTheCapsuleToTheNewWidget() {
        // With pin requests supported, the request answers true. Idling then lets the pin
        // complete, leaving one capsule widget bound to q2 under quickCapsuleWidget_<id>. An
        // unknown kind answers false.
        WidgetHost.manager.setRequestPinAppWidgetSupported(true)
        val reply = WidgetHost.dart().call(MainActivity.APP_CHANNEL, "requestPinWidget", mapOf("kind" to "quick_capsule", "capsuleId" to "q2"))
        assertEquals(true, reply.value)
        shadowOf(Looper.getMainLooper()).idle()
        val id = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, QuickCapsuleWidgetProvider::class.java)).single()
        assertEquals("q2", NornelioWidgetProvider.widgetPrefs(context).getString("quickCapsuleWidget_$id", null))
        assertEquals(false, WidgetHost.dart().call(MainActivity.APP_CHANNEL, "requestPinWidget", mapOf("kind" to "no_such")).value)
    }
}
