/*
 * Checks that data saved through the app channel, in the string-encoded form Dart sends, reaches
 * the placed home-screen widgets of the kinds that read it. Each test places widgets with the
 * shadow AppWidgetManager, saves a data map once, then renders each widget's current views and
 * reads them back. The text helper returns null for any view that is not visible, so hidden rows
 * and slots are checked in the same lists as shown text. A single save also refreshes widgets
 * other than the one passed to show, and several tests rely on this by reading a second widget.
 * Click tests idle the main looper so the provider's broadcast runs before the views are read
 * again.
 */
package com.nornelio.nornelio

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.json.JSONArray
import org.json.JSONObject

/** The kinds that read data sets of their own: data saved as Dart saves it, read back from the widget's views. */
@RunWith(RobolectricTestRunner::class)
class DataWidgetsTest {
    /**
     * JUnit makes a new instance for each test, so every test builds its own set-up MainActivity,
     * whose Flutter engine the channel calls below need.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Calls made through dart go to the native method-channel handlers registered on this engine,
     * in the way calls from Dart would.
     */
    private val dart = DartSide(activity.flutterEngine!!)
    /**
     * The shadow manager both creates widget ids and renders a widget's latest RemoteViews into
     * real views through getViewFor.
     */
    private val manager = shadowOf(AppWidgetManager.getInstance(activity))

    /** Places a widget of [provider], which the launcher lists among the installed ones. */
    private fun place(provider: Class<out AppWidgetProvider>, layout: Int): Int {
        manager.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = ComponentName(activity, provider) })
        return manager.createWidget(provider, layout)
    }

    /** Saves [data] through nornelio/app as Dart does (JSON as strings), then gives the widget's view. */
    private fun show(widgetId: Int, data: Map<String, Any?>): View {
        // A null error code means saveWidgetData answered with success; the view is fetched only
        // after that, so it already reflects the save.
        assertEquals(null, dart.call(MainActivity.APP_CHANNEL, "saveWidgetData", mapOf("data" to data)).errorCode)
        return manager.getViewFor(widgetId)
    }

    /**
     * Invisible and gone views both give null, which lets one list comparison cover filled rows
     * and hidden ones.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
    /**
     * Progress is an Int, so fractional values saved below are checked by their whole part, for
     * example 33.3 as 33 and 41.6 as 41.
     */
    private fun View.progress(id: Int) = findViewById<ProgressBar>(id).progress
    /**
     * Both builders stringify their JSON because the channel carries these values as strings, as
     * Dart encodes them.
     */
    private fun json(vararg pairs: Pair<String, Any?>) = JSONObject(pairs.toMap()).toString()
    private fun jsonList(vararg items: Map<String, Any?>) = JSONArray(items.map { JSONObject(it) }).toString()

    @Test
    fun financeShowsTotalsAndTransactions() {
        val square = place(FinanceSquareWidgetProvider::class.java, R.layout.widget_finance_square)
        val wide = place(FinanceWideWidgetProvider::class.java, R.layout.widget_finance_wide)
        // Amounts arrive preformatted as strings and are expected on screen unchanged, grouping
        // commas included.
        val data = mapOf(
            "financeExpense" to "1,234.50",
            "financeIncome" to "8,000.00",
            "financeTransactions" to jsonList(mapOf("name" to "午饭", "amount" to "-32.00"), mapOf("name" to "工资", "amount" to "+8000.00", "income" to true)),
        )
        // Only the square widget is passed to show, yet the wide one is read next, so one save
        // must refresh both finance widgets.
        show(square, data)
        val view = manager.getViewFor(wide)
        assertEquals("1,234.50", view.text(R.id.widget_expense))
        assertEquals("8,000.00", view.text(R.id.widget_income))
        // Two transactions fill rows one and two; row three stays hidden, so its name reads null.
        assertEquals(listOf("午饭", "-32.00", "工资", "+8000.00", null), listOf(view.text(R.id.widget_tx_name_1), view.text(R.id.widget_tx_amount_1), view.text(R.id.widget_tx_name_2), view.text(R.id.widget_tx_amount_2), view.text(R.id.widget_tx_name_3)))
        // Only the entry flagged income takes the income colour for its amount.
        assertEquals(activity.getColor(R.color.widget_income), view.findViewById<TextView>(R.id.widget_tx_amount_2).currentTextColor)
        // The square layout shows the same list, including the second transaction.
        assertEquals("工资", manager.getViewFor(square).text(R.id.widget_tx_name_2))
    }

    @Test
    fun sleepAndMedicationShowTheirSummaries() {
        // Both kinds share the widget_health layout, so only their data and titles tell them
        // apart.
        val sleep = place(SleepWideWidgetProvider::class.java, R.layout.widget_health)
        val medication = place(MedicationSquareWidgetProvider::class.java, R.layout.widget_health)
        // One save carries both summaries even though only the sleep widget is named here.
        show(sleep, mapOf(
            "sleepSummary" to json("value" to "7小时20分", "detail" to "23:40 - 07:00", "status" to "睡得不错", "progress" to 90),
            "medicationSummary" to json("value" to "维生素D", "count" to "1/3", "plan" to "20:00 下一次", "progress" to 33.3),
        ))
        val view = manager.getViewFor(sleep)
        // The title comes from the kind itself, not from the data, and sleep leaves the count slot
        // hidden.
        assertEquals(listOf("睡眠", "7小时20分", "23:40 - 07:00", "睡得不错", null), listOf(R.id.widget_health_title, R.id.widget_health_value, R.id.widget_health_detail, R.id.widget_health_status, R.id.widget_health_count).map { view.text(it) })
        assertEquals(90, view.progress(R.id.widget_health_progress))
        val pills = manager.getViewFor(medication)
        // Medication shows the count and plan slots that sleep does not use.
        assertEquals(listOf("用药", "维生素D", "1/3", "20:00 下一次"), listOf(R.id.widget_health_title, R.id.widget_health_value, R.id.widget_health_count, R.id.widget_health_plan).map { pills.text(it) })
        // The saved progress 33.3 is shown as 33.
        assertEquals(33, pills.progress(R.id.widget_health_progress))
    }

    @Test
    fun petShowsItsStatus() {
        val view = show(place(PetSquareWidgetProvider::class.java, R.layout.widget_pet_square), mapOf(
            "petStatus" to json("name" to "团子", "level" to "Lv.3", "message" to "今天也要加油", "progress" to 40),
        ))
        assertEquals(listOf("团子", "Lv.3", "今天也要加油"), listOf(R.id.widget_pet_name, R.id.widget_pet_level, R.id.widget_pet_message).map { view.text(it) })
        assertEquals(40, view.progress(R.id.widget_pet_progress))
        // With only name, level, message and progress saved, the fallback view is the one left
        // visible.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.widget_pet_fallback).visibility)
    }

    @Test
    fun momentShowsItsPoster() {
        val view = show(place(MomentWideWidgetProvider::class.java, R.layout.widget_moment_wide), mapOf(
            "momentPoster" to json("title" to "海边", "caption" to "第一次看日出", "date" to "2026-03-08", "quote" to "风很大"),
        ))
        // The date string is split into a day without a leading zero and a month followed by the
        // month suffix; the footer slot stays hidden.
        assertEquals(listOf("8", "3月", "海边", "第一次看日出", "风很大", null), listOf(R.id.widget_moment_poster_day, R.id.widget_moment_poster_month, R.id.widget_moment_poster_title, R.id.widget_moment_poster_caption, R.id.widget_moment_poster_quote, R.id.widget_moment_poster_footer).map { view.text(it) })
    }

    @Test
    fun diaryAndReadingNotesShowTheirRecords() {
        val diary = place(DiaryWideWidgetProvider::class.java, R.layout.widget_record_wide)
        val notes = place(ReadingNotesWideWidgetProvider::class.java, R.layout.widget_record_wide)
        show(diary, mapOf(
            "diaryEntries" to jsonList(mapOf("title" to "周末", "date" to "3月8日", "detail" to "去了海边"), mapOf("title" to "加班", "date" to "3月7日")),
            "readingNotes" to jsonList(mapOf("title" to "百年孤独", "detail" to "多年以后")),
        ))
        val view = manager.getViewFor(diary)
        // The tagline counts the saved entries, two here; the second entry has no detail, so that
        // slot is hidden, and row three is hidden entirely.
        assertEquals(listOf("日记", "最近 2 条", "周末", "3月8日", "去了海边", "加班", null, null), listOf(R.id.widget_record_heading, R.id.widget_record_tagline, R.id.widget_record_title_1, R.id.widget_record_date_1, R.id.widget_record_detail_1, R.id.widget_record_title_2, R.id.widget_record_detail_2, R.id.widget_record_title_3).map { view.text(it) })
        // Reading notes reuse the record layout and differ in heading and source key.
        assertEquals(listOf("读书笔记", "百年孤独", "多年以后"), listOf(R.id.widget_record_heading, R.id.widget_record_title_1, R.id.widget_record_detail_1).map { manager.getViewFor(notes).text(it) })
    }

    @Test
    fun goalProgressShowsItsGoals() {
        val view = show(place(GoalProgressWideWidgetProvider::class.java, R.layout.widget_goal_progress_wide), mapOf(
            "goalProgress" to jsonList(mapOf("name" to "读 12 本书", "meta" to "5/12", "progress" to 41.6)),
        ))
        // With one goal set, the empty-state text is hidden.
        assertEquals(listOf("读 12 本书", "5/12", null), listOf(R.id.widget_goal_name_1, R.id.widget_goal_meta_1, R.id.widget_goal_empty).map { view.text(it) })
        // 41.6 percent fills the bar to 41.
        assertEquals(41, view.progress(R.id.widget_goal_bar_1))
        // Rows beyond the number of goals are GONE.
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_goal_row_2).visibility)
    }

    @Test
    fun habitTrendShowsSevenDays() {
        val view = show(place(HabitTrendWideWidgetProvider::class.java, R.layout.widget_habit_trend_wide), mapOf(
            "habitTrendLabels" to listOf("一", "二", "三", "四", "五", "六", "日"),
            "habitTrendRates" to listOf("100", "50", "0", "75", "", "20", "60"),
            "habitTrendSummary" to "本周完成 58%",
        ))
        assertEquals("本周完成 58%", view.text(R.id.widget_trend_summary))
        assertEquals(listOf("一", "四", "日"), listOf(R.id.widget_trend_label_1, R.id.widget_trend_label_4, R.id.widget_trend_label_7).map { view.text(it) })
        // Rates map one to one onto the seven bars, with the empty fifth rate read as 0.
        assertEquals(listOf(100, 50, 0, 75, 0, 20, 60), listOf(R.id.widget_trend_bar_1, R.id.widget_trend_bar_2, R.id.widget_trend_bar_3, R.id.widget_trend_bar_4, R.id.widget_trend_bar_5, R.id.widget_trend_bar_6, R.id.widget_trend_bar_7).map { view.progress(it) })
    }

    @Test
    fun overviewAndMetadataShowTheirItems() {
        val overview = place(OverviewTallWidgetProvider::class.java, R.layout.widget_overview_tall)
        val metadata = place(MetadataWideWidgetProvider::class.java, R.layout.widget_metadata_wide_theme_v2)
        show(overview, mapOf(
            "overviewItems" to jsonList(mapOf("label" to "日程", "value" to "3 项"), mapOf("label" to "支出", "value" to "¥56")),
            "metadataItems" to jsonList(mapOf("label" to "记录天数", "value" to "120")),
        ))
        val view = manager.getViewFor(overview)
        // Each label and value are joined by two spaces; the third slot is hidden because only two
        // items were saved.
        assertEquals(listOf("日程  3 项", "支出  ¥56", null), listOf(R.id.widget_static_label_1, R.id.widget_static_label_2, R.id.widget_static_label_3).map { view.text(it) })
        // The date text depends on the day the test runs, so only its month marker is checked.
        assertTrue(view.text(R.id.widget_date)!!.contains("月"))
        assertEquals("记录天数  120", manager.getViewFor(metadata).text(R.id.widget_static_label_1))
    }

    @Test
    fun weeklyPlannerShowsThisWeekAndItsArrowsTurnTheWeek() {
        // with(MONDAY) gives the Monday of the current ISO week, and its ISO string is the key the
        // planner looks up for this week.
        val monday = java.time.LocalDate.now().with(java.time.DayOfWeek.MONDAY)
        val weeks = JSONObject().put(monday.toString(), JSONObject(mapOf("title" to "冲刺周", "summary" to "5 项计划")))
            .put(monday.plusWeeks(1).toString(), JSONObject(mapOf("title" to "休整周")))
        val widget = place(WeeklyPlannerWideWidgetProvider::class.java, R.layout.widget_weekly_planner_wide)
        val view = show(widget, mapOf("weeklyPlannerWeeks" to weeks.toString()))
        assertEquals(listOf("冲刺周", "5 项计划"), listOf(R.id.widget_weekly_planner_title, R.id.widget_weekly_planner_summary).map { view.text(it) })
        // The next arrow sends its action to the provider; idling the main looper lets that
        // broadcast run before the view is fetched again.
        view.findViewById<View>(R.id.widget_weekly_planner_next).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val next = manager.getViewFor(widget)
        // A week without a summary shows the empty-week placeholder in the summary slot.
        assertEquals(listOf("休整周", "这一周还没有计划"), listOf(R.id.widget_weekly_planner_title, R.id.widget_weekly_planner_summary).map { next.text(it) })
    }

    @Test
    fun stickyNoteShowsItsNote() {
        val view = show(place(StickyNoteSquareWidgetProvider::class.java, R.layout.widget_sticky_note_square), mapOf(
            "stickyNote" to JSONObject(mapOf("title" to "购物", "content" to "周六前买齐", "date" to "3月8日", "items" to JSONArray(listOf("牛奶", "面包")))).toString(),
        ))
        // Each checklist item is prefixed with a bullet and a space; the third item slot is hidden
        // with two items saved.
        assertEquals(listOf("购物", "周六前买齐", "3月8日", "· 牛奶", "· 面包", null), listOf(R.id.widget_sticky_heading, R.id.widget_sticky_content, R.id.widget_sticky_date, R.id.widget_sticky_item_1, R.id.widget_sticky_item_2, R.id.widget_sticky_item_3).map { view.text(it) })
    }

    @Test
    fun parcelShowsItsPickupCodes() {
        val view = show(place(ParcelWideWidgetProvider::class.java, R.layout.widget_parcel), mapOf(
            "parcels" to jsonList(mapOf("id" to "p1", "code" to "3-2-1108", "station" to "东门驿站"), mapOf("id" to "p2", "code" to "A17", "station" to "快递柜"), mapOf("id" to "p3", "code" to "B2")),
        ))
        // The count covers all three parcels, while only the first two codes and stations get
        // rows.
        assertEquals(listOf("3 件待取", "3-2-1108", "东门驿站", "A17", "快递柜"), listOf(R.id.widget_parcel_count, R.id.widget_parcel_code, R.id.widget_parcel_station, R.id.widget_parcel_code_2, R.id.widget_parcel_station_2).map { view.text(it) })
    }

    @Test
    fun focusShowsItsSession() {
        val widget = place(FocusWideWidgetProvider::class.java, R.layout.widget_focus_wide)
        // A paused state with 299 seconds left is formatted as minutes and seconds, 04:59, and the
        // toggle offers to start.
        val view = show(widget, mapOf("focusState" to json("phase" to "shortBreak", "running" to false, "remainingSeconds" to 299, "todayMinutes" to 50)))
        assertEquals(listOf("短休息", "04:59", "今日专注 50 分钟", "开始"), listOf(R.id.widget_focus_phase, R.id.widget_focus_time, R.id.widget_focus_today, R.id.widget_focus_toggle).map { view.text(it) })
        // A second save replaces the focus state; the running phase ends ten minutes after now.
        val running = show(widget, mapOf("focusState" to json("phase" to "work", "running" to true, "endsAt" to System.currentTimeMillis() + 600_000)))
        // While running, the static time text is hidden, so it reads null, and the toggle offers
        // to stop.
        assertEquals(listOf("专注", null, "结束"), listOf(R.id.widget_focus_phase, R.id.widget_focus_time, R.id.widget_focus_toggle).map { running.text(it) })
        // The countdown view takes the place of the static time while running.
        assertEquals(View.VISIBLE, running.findViewById<View>(R.id.widget_focus_countdown).visibility)
    }

    @Test
    fun eachKindShowsItsEmptyStateWithoutData() {
        // Each kind maps to its layout and to one view id with the empty-state text expected
        // there.
        val expected = mapOf(
            FinanceSquareWidgetProvider::class.java to (R.layout.widget_finance_square to (R.id.widget_tx_name_1 to "本月还没有账单")),
            FinanceWideWidgetProvider::class.java to (R.layout.widget_finance_wide to (R.id.widget_tx_name_1 to "本月还没有账单")),
            SleepSquareWidgetProvider::class.java to (R.layout.widget_health to (R.id.widget_health_status to "还没有睡眠记录")),
            SleepWideWidgetProvider::class.java to (R.layout.widget_health to (R.id.widget_health_status to "还没有睡眠记录")),
            MedicationSquareWidgetProvider::class.java to (R.layout.widget_health to (R.id.widget_health_status to "今天没有用药计划")),
            MedicationWideWidgetProvider::class.java to (R.layout.widget_health to (R.id.widget_health_status to "今天没有用药计划")),
            PetSquareWidgetProvider::class.java to (R.layout.widget_pet_square to (R.id.widget_pet_name to "还没有宠物")),
            MomentWideWidgetProvider::class.java to (R.layout.widget_moment_wide to (R.id.widget_moment_poster_title to "还没有瞬间")),
            DiaryWideWidgetProvider::class.java to (R.layout.widget_record_wide to (R.id.widget_record_tagline to "还没有日记，点击写一篇")),
            ReadingNotesWideWidgetProvider::class.java to (R.layout.widget_record_wide to (R.id.widget_record_tagline to "还没有读书笔记")),
            GoalProgressWideWidgetProvider::class.java to (R.layout.widget_goal_progress_wide to (R.id.widget_goal_empty to "还没有目标，点击添加")),
            HabitTrendWideWidgetProvider::class.java to (R.layout.widget_habit_trend_wide to (R.id.widget_trend_summary to "还没有打卡记录")),
            OverviewTallWidgetProvider::class.java to (R.layout.widget_overview_tall to (R.id.widget_static_label_1 to "今天还没有安排")),
            WeeklyPlannerWideWidgetProvider::class.java to (R.layout.widget_weekly_planner_wide to (R.id.widget_weekly_planner_summary to "这一周还没有计划")),
            StickyNoteSquareWidgetProvider::class.java to (R.layout.widget_sticky_note_square to (R.id.widget_sticky_content to "点击添加便签")),
            ParcelWideWidgetProvider::class.java to (R.layout.widget_parcel to (R.id.widget_parcel_count to "没有待取快递")),
            MetadataWideWidgetProvider::class.java to (R.layout.widget_metadata_wide_theme_v2 to (R.id.widget_static_label_1 to "还没有记录")),
            FocusWideWidgetProvider::class.java to (R.layout.widget_focus_wide to (R.id.widget_focus_phase to "还没有开始专注")),
        )
        // mapValues keeps insertion order, so ids.values.first() below is the finance square
        // widget.
        val ids = expected.mapValues { (provider, pair) -> place(provider, pair.first) }
        // The single save holds only a malformed goal entry and no other keys, so every kind must
        // fall back to its empty state, including the goal widget whose value does not parse.
        show(ids.values.first(), mapOf("goalProgress" to "not json"))
        // The provider's simple name is the assertion message, so a failure names the kind.
        expected.forEach { (provider, pair) -> assertEquals(provider.simpleName, pair.second.second, manager.getViewFor(ids.getValue(provider)).text(pair.second.first)) }
        // With no parcels the first parcel row is GONE, not just blank.
        assertEquals(View.GONE, manager.getViewFor(ids.getValue(ParcelWideWidgetProvider::class.java)).findViewById<View>(R.id.widget_parcel_first).visibility)
    }

    @Test
    fun tapsOpenTheAppOnTheKindAndButtonsNameTheirAction() {
        // An empty save still renders the widget, which is enough to click its views.
        val finance = show(place(FinanceSquareWidgetProvider::class.java, R.layout.widget_finance_square), emptyMap())
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val taps = listOf(finance to R.id.widget_root, finance to R.id.widget_finance_add).map { (view, id) ->
            view.findViewById<View>(id).performClick()
            // Each click is followed by taking the next started activity, so the two results stay
            // in click order.
            app.nextStartedActivity.let { listOf(it.component?.className, it.getStringExtra("homeWidgetKind"), it.getStringExtra("homeWidgetAction")) }
        }
        val main = MainActivity::class.java.name
        // The root tap opens MainActivity on the finance_square kind with no action; the add
        // button adds the add action.
        assertEquals(listOf(listOf(main, "finance_square", null), listOf(main, "finance_square", "add")), taps)
    }

    @Test
    fun focusToggleStartsAndStopsTheTimerThroughTheScheduler() {
        val widget = place(FocusWideWidgetProvider::class.java, R.layout.widget_focus_wide)
        // Only durations are passed, and the idle widget then shows the 1500-second work phase as
        // 25:00.
        dart.call(MainActivity.APP_CHANNEL, "startFocusAlarm", mapOf("config" to mapOf("workSeconds" to 1500, "shortBreakSeconds" to 300, "longBreakSeconds" to 900)))
        assertEquals(listOf("25:00", "开始"), listOf(R.id.widget_focus_time, R.id.widget_focus_toggle).map { manager.getViewFor(widget).text(it) })
        val before = System.currentTimeMillis()
        manager.getViewFor(widget).findViewById<View>(R.id.widget_focus_toggle).performClick()
        // Idling runs the toggle broadcast so the timer starts before the view is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf("专注", "结束"), listOf(R.id.widget_focus_phase, R.id.widget_focus_toggle).map { manager.getViewFor(widget).text(it) })
        val alarm = shadowOf(activity.getSystemService(android.app.AlarmManager::class.java)!!).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.action == FocusAlarmScheduler.ACTION }
        // The trigger must fall 1500 seconds after the click, with up to 10 seconds allowed for
        // time passing during the test.
        assertTrue(alarm.triggerAtTime - before in 1_500_000L..1_510_000L)
        manager.getViewFor(widget).findViewById<View>(R.id.widget_focus_toggle).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The second click stops the timer and the toggle again offers to start.
        assertEquals("开始", manager.getViewFor(widget).text(R.id.widget_focus_toggle))
        val alarms = shadowOf(activity.getSystemService(android.app.AlarmManager::class.java)!!).scheduledAlarms
        // Stopping also cancels the focus alarm.
        assertTrue(alarms.none { shadowOf(it.operation).savedIntent.action == FocusAlarmScheduler.ACTION })
    }
}
