package com.nornelio.nornelio

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.view.View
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
    private val today = LocalDate.now().toString()
    private val context get() = WidgetHost.context

    @Test
    fun habitWideShowsTheWeekOfEachHabit() {
        val (id, view) = WidgetHost.place(HabitWideWidgetProvider::class.java, R.layout.widget_habit_wide)
        WidgetHost.save(mapOf("habitIds" to listOf("h1"), "habitNames" to listOf("喝水"), "habitRecordModes" to listOf("completion"), "habitDoneKeys" to listOf("h1|$today")))
        assertEquals("习惯打卡", view().text(R.id.widget_habit_title))
        val row = WidgetHost.rows(HabitWideRemoteViewsFactory(context, WidgetHost.intent(id))).single()
        assertEquals("喝水", row.text(R.id.widget_habit_item_name))
        val todayCell = (LocalDate.now().dayOfWeek.value)
        assertEquals("✓", row.text(WidgetHost.id("widget_habit_item_cell_$todayCell")))
    }
}

/** Places widgets on Robolectric's widget host and saves data through the `nornelio/app` channel. */
object WidgetHost {
    val context get() = RuntimeEnvironment.getApplication()
    val manager get() = shadowOf(AppWidgetManager.getInstance(context))
    private var dart: DartSide? = null

    /** Places one widget and gives a way to read its current view. */
    fun place(provider: Class<out AppWidgetProvider>, layout: Int): Pair<Int, () -> View> {
        val id = manager.createWidget(provider, layout)
        return id to { manager.getViewFor(id) }
    }

    fun intent(widgetId: Int): Intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)

    fun save(data: Map<String, Any?>): DartSide.Reply =
        dart().call(MainActivity.APP_CHANNEL, "saveWidgetData", mapOf("data" to data))

    fun dart(): DartSide = dart ?: DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!).also { dart = it }

    fun id(name: String) = context.resources.getIdentifier(name, "id", context.packageName)

    /** The rows a list's factory gives, laid out as the launcher would. */
    fun rows(factory: RemoteViewsService.RemoteViewsFactory): List<View> {
        factory.onCreate()
        factory.onDataSetChanged()
        return List(factory.count) { factory.getViewAt(it).apply(context, FrameLayout(context)) }
    }
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
