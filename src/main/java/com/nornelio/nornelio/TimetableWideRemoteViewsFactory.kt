/*
 * Feeds the wide timetable widget's list. onDataSetChanged reads this widget's day offset and the
 * stored JSON entries from the shared widget preferences. It picks that day's rows through
 * timetableWideItems and caches them together with a reference minute. getViewAt then turns each
 * cached row into a RemoteViews, using colors and font scale from the same preferences.
 * onDataSetChanged must run before any rows appear, because items starts empty and minutes starts
 * at -1.
 */
package com.nornelio.nornelio

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray

internal class TimetableWideRemoteViewsFactory(
    private val context: Context,
    intent: Intent,
) : RemoteViewsService.RemoteViewsFactory {
    private val widgetId = intent.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID,
    )
    private var items: List<TimetableWideItem> = emptyList()
    /**
     * Reference time in minutes since midnight, used both to filter rows and to pick each row's
     * status label; onDataSetChanged sets it.
     */
    private var minutes = -1
    private var colors = remoteWidgetColors(
        context,
        context.getSharedPreferences("nornelio_home_widgets", Context.MODE_PRIVATE),
        "timetable_wide",
    )

    override fun onCreate() = Unit

    override fun onDataSetChanged() {
        // Without a widget id there is no per-widget offset key to read, so the list is left
        // empty.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            items = emptyList()
            return
        }
        val preferences = context.getSharedPreferences("nornelio_home_widgets", Context.MODE_PRIVATE)
        val dayOffset = preferences.getInt("timetableOffset_$widgetId", 0)
        val day = scheduleWidgetDate(dayOffset)
        val dayKey = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.time)
        val now = Calendar.getInstance()
        // A past day counts as fully elapsed (1440), so rows read as ended, and a future day
        // counts as not begun (-1), so rows read as upcoming; today uses the clock, e.g. 09:30
        // gives 570.
        minutes = when {
            dayOffset < 0 -> 24 * 60
            dayOffset > 0 -> -1
            else -> now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE]
        }
        // Missing or malformed JSON falls back to an empty array instead of throwing, so the
        // widget shows no rows.
        val array = runCatching {
            JSONArray(preferences.getString("timetableEntries", "[]"))
        }.getOrDefault(JSONArray())
        // Elements that are not objects are skipped, and absent fields take the optX defaults;
        // color is read as a long and then cut to Int, keeping the low 32 ARGB bits of values
        // above Int.MAX_VALUE.
        val entries = (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let { entry ->
                TimetableWideItem(
                    entry.optString("day"),
                    entry.optString("name"),
                    entry.optInt("start"),
                    entry.optInt("end"),
                    entry.optString("room"),
                    entry.optLong("color").toInt(),
                    entry.optBoolean("training", false),
                    entry.optBoolean("endKnown", true),
                    entry.optString("lessonId"),
                    entry.optBoolean("isReplay", false),
                )
            }
        }
        // Colors are reloaded on every refresh, so changed widget colors apply without recreating
        // the factory.
        colors = remoteWidgetColors(context, preferences, "timetable_wide")
        items = if (preferences.getBoolean("timetableEnabled", true)) {
            timetableWideItems(entries, dayKey, minutes)
        } else {
            emptyList()
        }
    }

    override fun onDestroy() {
        items = emptyList()
    }

    override fun getCount(): Int = items.size

    override fun getViewAt(position: Int): RemoteViews {
        // An out-of-range position yields a blank platform row instead of an exception.
        val item = items.getOrNull(position)
            ?: return RemoteViews(
                context.packageName,
                android.R.layout.simple_list_item_1,
            )
        // Training rows get no status; otherwise the first matching check wins, e.g. minute 600
        // with start 540 and end 630 gives the in-class label.
        val status = when {
            item.training -> ""
            minutes >= item.end -> "已结束"
            minutes >= item.start -> "上课中"
            else -> "待上课"
        }
        val views = RemoteViews(
            context.packageName,
            R.layout.widget_timetable_wide_item,
        )
        val preferences = context.getSharedPreferences(
            "nornelio_home_widgets",
            Context.MODE_PRIVATE,
        )
        applyWidgetFontScale(
            context,
            views,
            widgetFontScale(preferences, "timetable_wide"),
        )
        views.setTextViewText(R.id.widget_timetable_item_start, item.start.clock())
        views.setTextViewText(
            R.id.widget_timetable_item_end,
            if (item.endKnown) item.end.clock() else "待定",
        )
        views.setTextViewText(R.id.widget_timetable_item_title, item.name)
        views.setTextViewText(R.id.widget_timetable_item_room, item.room)
        views.setTextViewText(R.id.widget_timetable_item_state, status)
        views.setTextColor(R.id.widget_timetable_item_start, colors.ink)
        views.setTextColor(R.id.widget_timetable_item_title, colors.ink)
        views.setTextColor(R.id.widget_timetable_item_end, colors.muted)
        views.setTextColor(R.id.widget_timetable_item_room, colors.muted)
        views.setTextColor(R.id.widget_timetable_item_state, colors.muted)
        views.setInt(R.id.widget_timetable_item_color, "setBackgroundColor", item.color)
        views.setContentDescription(
            R.id.widget_timetable_item_root,
            "${item.start.clock()}，" +
                (if (item.endKnown) "到${item.end.clock()}" else "结束待定") +
                "，${item.name}，${item.room}，$status",
        )
        // The empty fill-in intent adds no extras; it only lets a tap on the row fire the
        // collection's pending intent template.
        views.setOnClickFillInIntent(R.id.widget_timetable_item_root, Intent())
        return views
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * Hashing the fields that identify a lesson keeps each row's id the same across refreshes, as
     * hasStableIds promises; a missing position falls back to its index.
     */
    override fun getItemId(position: Int): Long = items.getOrNull(position)?.let {
        "${it.day}:${it.start}:${it.end}:${it.name}:${it.lessonId}:${it.isReplay}".hashCode().toLong()
    } ?: position.toLong()

    override fun hasStableIds(): Boolean = true

    /**
     * Formats minutes since midnight as HH:mm, e.g. 605 becomes 10:05.
     */
    private fun Int.clock(): String = "%02d:%02d".format(Locale.US, this / 60, this % 60)
}
