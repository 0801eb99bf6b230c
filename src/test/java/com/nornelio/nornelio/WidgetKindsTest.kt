/*
 * Checks what each home-screen widget kind draws from data saved the way Dart saves it. A test
 * places a widget on Robolectric's host with WidgetHost.place and sends saveWidgetData through
 * MainActivity's channel. It then reads the widget's current views, or the rows its
 * RemoteViewsFactory builds. WidgetHost holds the shared steps and sample data, and its DartSide
 * is cached per application, so every save in a test goes through the same booted activity. Saves
 * only change the keys they name, so later saves in a test act on top of earlier data.
 */
package com.nornelio.nornelio

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.view.View
import android.view.ViewGroup
import android.content.Intent
import android.widget.FrameLayout
import android.widget.RemoteViewsService
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Widget data saved through MainActivity as Dart would, read back from each kind's views. */
@RunWith(RobolectricTestRunner::class)
class WidgetKindsTest {
    /**
     * Uses the ISO yyyy-MM-dd form of today, matching the dates in the saved data and in keys such
     * as "h1|<date>".
     */
    private val today = LocalDate.now().toString()
    private val context get() = WidgetHost.context

    @Test
    fun habitWideShowsTheWeekOfEachHabit() {
        // The completion-mode habit is marked done today, so today's cell in its week row carries
        // the check mark.
        val (id, view) = WidgetHost.place(HabitWideWidgetProvider::class.java, R.layout.widget_habit_wide)
        WidgetHost.save(mapOf("habitIds" to listOf("h1"), "habitNames" to listOf("喝水"), "habitRecordModes" to listOf("completion"), "habitDoneKeys" to listOf("h1|$today")))
        assertEquals("习惯打卡", view().text(R.id.widget_habit_title))
        val row = WidgetHost.rows(HabitWideRemoteViewsFactory(context, WidgetHost.intent(id))).single()
        assertEquals("喝水", row.text(R.id.widget_habit_item_name))
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday and picks the cell id ending in
        // that number, e.g. widget_habit_item_cell_3 on a Wednesday.
        val todayCell = (LocalDate.now().dayOfWeek.value)
        assertEquals("✓", row.text(WidgetHost.id("widget_habit_item_cell_$todayCell")))
    }
    @Test
    fun habitQuickWideShowsTodaysProgress() {
        val (id, _) = WidgetHost.place(HabitQuickWideWidgetProvider::class.java, R.layout.widget_habit_quick_wide)
        // A count-mode habit shows today's value over its target with the unit: value 3, target 5
        // and unit km give "3/5km".
        WidgetHost.save(mapOf("habitIds" to listOf("h1"), "habitNames" to listOf("跑步"), "habitRecordModes" to listOf("count"), "habitTargetValues" to listOf("5"), "habitUnits" to listOf("km"), "habitValueKeys" to listOf("h1|$today"), "habitValues" to listOf("3")))
        val row = WidgetHost.rows(HabitQuickWideRemoteViewsFactory(context, WidgetHost.intent(id))).single()
        assertEquals("跑步", row.text(R.id.widget_quick_item_name))
        assertEquals("3/5km", row.text(R.id.widget_quick_item_progress))
    }

    @Test
    fun scheduleWideShowsTheDaysTodos() {
        val (id, view) = WidgetHost.place(ScheduleWideWidgetProvider::class.java, R.layout.widget_schedule_wide)
        WidgetHost.save(WidgetHost.todos)
        assertEquals("今天", view().text(R.id.widget_schedule_date))
        assertEquals("全部", view().text(R.id.widget_schedule_filter))
        val rows = WidgetHost.rows(ScheduleWideRemoteViewsFactory(context, WidgetHost.intent(id)))
        assertEquals(listOf("买菜", "交作业"), rows.map { it.text(R.id.widget_schedule_item_title) })
        assertEquals("已完成", rows[1].text(R.id.widget_schedule_item_time))
    }

    @Test
    fun timetableWideAndWeekShowTheLessons() {
        val (wide, wideView) = WidgetHost.place(TimetableWideWidgetProvider::class.java, R.layout.widget_timetable_wide)
        val (week, weekView) = WidgetHost.place(TimetableWeekWidgetProvider::class.java, R.layout.widget_timetable_week)
        // One lesson today is read by the wide widget's rows and by the week widget's rows, which
        // describe it as date, name, start time and room.
        WidgetHost.save(mapOf("timetableEntries" to """[{"day":"$today","name":"高数","start":480,"end":570,"room":"A101","time":"08:00","color":4280391411}]"""))
        assertEquals("今天", wideView().text(R.id.widget_date))
        val row = WidgetHost.rows(TimetableWideRemoteViewsFactory(context, WidgetHost.intent(wide))).single()
        assertEquals("高数", row.text(R.id.widget_timetable_item_title))
        assertEquals("08:00", row.text(R.id.widget_timetable_item_start))
        val weekRow = WidgetHost.rows(TimetableWeekFactory(context, WidgetHost.intent(week))).single()
        assertEquals("$today 高数 08:00 A101", weekRow.contentDescription)
        assertEquals("课程表", weekView().text(R.id.widget_timetable_week_title))
        // Whole numbers from Dart under keys read as floats still redraw both widgets: the week starts on Sunday.
        assertEquals(DartSide.Reply(2), WidgetHost.save(mapOf("widgetFontScale" to 1, "timetableWeekStartsOn" to 7)))
        // Day column 0 holds the first day of the week, so with timetableWeekStartsOn 7 its label
        // begins with the Sunday character.
        assertEquals('日', weekView().text(R.id.widget_timetable_week_day_0).first())
    }

    @Test
    fun dayCounterResizableShowsOnlyItsPresentationsViews() {
        val (id, view) = WidgetHost.place(DayCounterResizableWidgetProvider::class.java, R.layout.widget_day_counter_resizable)
        WidgetHost.save(WidgetHost.counters)
        // Each redraw is applied onto the views already shown, as a launcher does.
        fun shown(presentation: String): List<Int> {
            WidgetHost.save(mapOf("widgetAppearanceOverrides" to """{"day_counter_resizable":{"dayCounterPresentation":"$presentation"}}"""))
            // Returns only the containers left VISIBLE after the redraw, so a presentation that
            // failed to hide the others would show up in the list.
            return listOf(R.id.widget_counter_compact, R.id.widget_counter_compact_full_pager, R.id.widget_counter_compact_pager)
                .filter { view().findViewById<View>(it).visibility == View.VISIBLE }
        }
        assertEquals(listOf(R.id.widget_counter_compact), shown("general"))
        // The countdown ten days ahead shows the value 10 with a prefix before it.
        assertEquals(listOf("考试", "10", "还有"), listOf(R.id.widget_counter_compact_title, R.id.widget_counter_compact_value, R.id.widget_counter_compact_prefix).map { view().text(it) })
        assertEquals(listOf(R.id.widget_counter_compact_full_pager), shown("card"))
        val cards = WidgetHost.rows(DayCounterCardRemoteViewsFactory(context, WidgetHost.intent(id), false, false))
        // Each card is described by its title and its position out of the total, in saved order:
        // "考试，1/2" then "纪念日，2/2".
        assertEquals(listOf("考试，1/2", "纪念日，2/2"), cards.map { it.findViewById<View>(R.id.widget_counter_card_art).contentDescription })
        assertEquals(listOf(R.id.widget_counter_compact_pager), shown("stack"))
        // With no counters the cards give way to the empty text.
        WidgetHost.save(mapOf("counterTitles" to null))
        // With no counters, the compact view stays visible beside the card pager and its title
        // carries the empty text.
        assertEquals(listOf(R.id.widget_counter_compact, R.id.widget_counter_compact_full_pager), shown("card"))
        assertEquals("还没有倒数日", view().text(R.id.widget_counter_compact_title))
    }

    @Test
    fun countdownTallShowsThePinnedCounterFirstInItsPinnedStyle() {
        val (id, view) = WidgetHost.place(CountdownTallWidgetProvider::class.java, R.layout.widget_countdown_tall)
        // General rows, then cards, then general again: each redraw hides what the other showed.
        fun shown(presentation: String) = WidgetHost.save(WidgetHost.counters + ("widgetAppearanceOverrides" to """{"countdown_tall":{"dayCounterPresentation":"$presentation"}}"""))
            .let { listOf(R.id.widget_counter_row_1, R.id.widget_counter_tall_full_pager, R.id.widget_counter_tall_empty_art).map { view().findViewById<View>(it).visibility == View.VISIBLE } }
        assertEquals(false, shown("card")[0])
        assertEquals(listOf(true, false, false), shown("general"))
        assertEquals(false, shown("card")[0])
        // The pin broadcast names counter c2 and the flipTime style for this widget id. Idling the
        // main looper lets the receiver finish before the cards are read.
        context.sendBroadcast(
            Intent(context, NornelioWidgetPinReceiver::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("nornelioCounterId", "c2").putExtra("nornelioCardStyle", "flipTime"),
        )
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val cards = WidgetHost.rows(DayCounterCardRemoteViewsFactory(context, WidgetHost.intent(id), true, false))
        // The pinned counter c2 moves to the first card, and only that card shows the live flip
        // view, so the pinned style applies to it alone.
        assertEquals("纪念日，1/2", cards.first().findViewById<View>(R.id.widget_counter_card_art).contentDescription)
        assertEquals(listOf(View.VISIBLE, View.GONE), cards.map { it.findViewById<View>(R.id.widget_counter_live_flip).visibility })
    }

    @Test
    fun countdownWideAndAnniversaryWideListTheCounters() {
        val (_, wide) = WidgetHost.place(CountdownWideWidgetProvider::class.java, R.layout.widget_countdown_wide)
        val (_, anniversary) = WidgetHost.place(AnniversaryWideWidgetProvider::class.java, R.layout.widget_anniversary_wide)
        WidgetHost.save(WidgetHost.counters)
        // c1, ten days ahead, reads "10天". c2, started 99 days ago, reads "100天" on the
        // anniversary widget, so the start day itself counts. With two counters, the wide widget's
        // third row is hidden.
        assertEquals("考试", wide().text(R.id.widget_counter_title_1))
        assertEquals("10天", wide().text(R.id.widget_counter_days_1))
        assertEquals(View.GONE, wide().findViewById<View>(R.id.widget_counter_row_3).visibility)
        assertEquals("纪念日", anniversary().text(R.id.widget_anniversary_title_2))
        assertEquals("100天", anniversary().text(R.id.widget_anniversary_days_2))
    }

    @Test
    fun calendarTodoTallShowsTheMonthAndTheDaysTodos() {
        val (_, view) = WidgetHost.place(CalendarTodoTallWidgetProvider::class.java, R.layout.widget_calendar_todo_tall)
        WidgetHost.save(WidgetHost.todos)
        val now = LocalDate.now()
        assertEquals("${now.year}年${now.monthValue}月", view().text(R.id.widget_calendar_title))
        assertEquals("今天 · 2项待办", view().text(R.id.widget_calendar_summary))
        val list = view().findViewById<ViewGroup>(R.id.widget_calendar_list)
        assertEquals("买菜", list.getChildAt(0).text(R.id.widget_calendar_todo_row))
        assertEquals("☑", list.getChildAt(1).text(R.id.widget_calendar_todo_checkbox))
    }

    @Test
    fun taskQuadrantsSortsOpenTodosByPriority() {
        val (_, view) = WidgetHost.place(TaskQuadrantsWidgetProvider::class.java, R.layout.widget_task_quadrants)
        WidgetHost.save(mapOf("calendarTodoIds" to listOf("t1", "t2", "t3"), "calendarTodoTitles" to listOf("写报告", "回邮件", "已做完"), "calendarTodoPriorities" to listOf("3", "0", "3"), "calendarTodoCompleted" to listOf("false", "false", "true"), "calendarTodoQuadrantEligible" to listOf("true", "true", "true"), "calendarTodoDueAt" to listOf("${today}T09:00", "", "")))
        assertEquals("2项未完成", view().text(R.id.widget_quadrant_summary))
        val urgent = view().findViewById<ViewGroup>(R.id.widget_quadrant_items_0)
        assertEquals(1, urgent.childCount)
        assertEquals("写报告", urgent.getChildAt(0).text(R.id.widget_quadrant_task_title))
        assertEquals("今天 09:00", urgent.getChildAt(0).text(R.id.widget_quadrant_task_time))
        assertEquals("回邮件", view().findViewById<ViewGroup>(R.id.widget_quadrant_items_3).getChildAt(0).text(R.id.widget_quadrant_task_title))
    }

    @Test
    fun quickCapsuleShowsItsCapsule() {
        val (_, view) = WidgetHost.place(QuickCapsuleWidgetProvider::class.java, R.layout.widget_quick_capsule)
        WidgetHost.save(mapOf("quickCapsules" to WidgetHost.capsules))
        // No capsule has been chosen for this widget, and the first saved capsule, q1, is the one
        // shown.
        assertEquals("记一笔", view().text(R.id.widget_capsule_title))
        assertEquals("今日支出 12", view().text(R.id.widget_capsule_summary))
    }

    @Test
    fun woodenFishShowsTodaysAndAllKnocks() {
        val (_, view) = WidgetHost.place(WoodenFishWidgetProvider::class.java, R.layout.widget_wooden_fish)
        WidgetHost.save(mapOf("woodenFishTotal" to 42, "woodenFishToday" to 7, "woodenFishDay" to today))
        // Today's count and the total share one line, and the auto button shows its idle label.
        assertEquals("今日 7 · 共 42", view().text(R.id.widget_wooden_fish_today))
        assertEquals("自动", view().text(R.id.widget_wooden_fish_auto))
    }
}

/** Places widgets on Robolectric's widget host and saves data through the `nornelio/app` channel. */
object WidgetHost {
    val context get() = RuntimeEnvironment.getApplication()
    val manager get() = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * The cached DartSide, paired with the application it was built under; dart() compares that
     * application by identity.
     */
    private var dart: Pair<Any, DartSide>? = null

    /** Places one widget and gives a way to read its current view. */
    fun place(provider: Class<out AppWidgetProvider>, layout: Int): Pair<Int, () -> View> {
        val id = manager.createWidget(provider, layout)
        // The returned function asks the host for the view on each call, so reads made after a
        // save see the redrawn widget, not the first layout.
        return id to { manager.getViewFor(id) }
    }

    /**
     * An intent holding only the widget id extra, given to factories so they build the rows for
     * that widget.
     */
    fun intent(widgetId: Int): Intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)

    /**
     * Wraps the data under "data" for saveWidgetData and returns the whole reply, so tests can
     * check its value.
     */
    fun save(data: Map<String, Any?>): DartSide.Reply =
        dart().call(MainActivity.APP_CHANNEL, "saveWidgetData", mapOf("data" to data))

    /** The Dart side of a MainActivity started in the current test. */
    fun dart(): DartSide = dart?.takeIf { it.first === context }?.second
        ?: DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!).also { dart = context to it }

    private val day = LocalDate.now()
    val todos = mapOf(
        "calendarTodoIds" to listOf("r1", "r2"),
        "calendarTodoTitles" to listOf("买菜", "交作业"),
        "calendarTodoDates" to listOf("$day", "$day"),
        "calendarTodoTimes" to listOf("09:00", ""),
        "calendarTodoCompleted" to listOf("false", "true"),
        "calendarTodoCompletedDates" to listOf("", "$day"),
    )
    /**
     * c1 counts down to a day ten days ahead; c2 counts up from a day 99 days back.
     */
    val counters = mapOf(
        "counterIds" to listOf("c1", "c2"),
        "counterTitles" to listOf("考试", "纪念日"),
        "counterDates" to listOf("${day.plusDays(10)}", "${day.minusDays(99)}"),
        "counterTypes" to listOf("countdown", "countup"),
    )
    /**
     * q1 has a summary and today's snapshot date; q2 has an empty summary and no snapshot date.
     */
    val capsules = """[{"id":"q1","title":"记一笔","summary":"今日支出 12","action":"create_finance","kind":"finance","snapshotDate":"$day"},{"id":"q2","title":"写日记","summary":"","action":"open_diary","kind":"diary"}]"""

    /**
     * Looks up an id resource by a name built at run time, such as a numbered habit cell; gives 0
     * when no such id exists.
     */
    fun id(name: String) = context.resources.getIdentifier(name, "id", context.packageName)

    /** The rows a list's factory gives, laid out as the launcher would. */
    fun rows(factory: RemoteViewsService.RemoteViewsFactory): List<View> {
        // onCreate and onDataSetChanged run before count is read. Each RemoteViews is then
        // inflated into a throwaway FrameLayout parent, so the rows can be searched like ordinary
        // views.
        factory.onCreate()
        factory.onDataSetChanged()
        return List(factory.count) { factory.getViewAt(it).apply(context, FrameLayout(context)) }
    }
}

/**
 * findViewById gives null for an id missing under the view, and reading text from it then throws.
 */
fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
