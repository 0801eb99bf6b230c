/*
 * Supplies the rows of the wide schedule widget's list. The host builds the factory from an intent
 * carrying the widget id; onDataSetChanged reloads colors and items from the
 * "nornelio_home_widgets" preferences, and getCount, getViewAt and getItemId read that list. Each
 * row shows a reminder's title, time and check mark, muted and struck through when completed. A
 * tap's fill-in intent carries "complete_reminder:" plus the reminder id.
 */
package com.nornelio.nornelio

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

internal class ScheduleWideRemoteViewsFactory(
    private val context: Context,
    intent: Intent,
) : RemoteViewsService.RemoteViewsFactory {
    /**
     * Replaced as a whole on each refresh and empty until the first onDataSetChanged.
     */
    private var items: List<ScheduleWidgetItem> = emptyList()
    private var colors: ScheduleWidgetColors
    /**
     * A missing extra reads as AppWidgetManager.INVALID_APPWIDGET_ID. onDataSetChanged then leaves
     * the list empty.
     */
    private val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

    /**
     * Loaded here so colors has a value before the first refresh.
     */
    init {
        val prefs = context.getSharedPreferences("nornelio_home_widgets", Context.MODE_PRIVATE)
        colors = remoteWidgetColors(context, prefs, "schedule_wide")
    }

    override fun onCreate() = Unit

    override fun onDataSetChanged() {
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            items = emptyList()
            return
        }
        val prefs = context.getSharedPreferences("nornelio_home_widgets", Context.MODE_PRIVATE)
        colors = remoteWidgetColors(context, prefs, "schedule_wide")
        items = scheduleWidgetItems(prefs, widgetId)
    }

    override fun onDestroy() {
        items = emptyList()
    }

    override fun getCount(): Int = items.size

    override fun getViewAt(position: Int): RemoteViews {
        // Positions outside items yield a plain platform row instead of throwing.
        val item = items.getOrNull(position) ?: return RemoteViews(context.packageName, android.R.layout.simple_list_item_1)
        return RemoteViews(context.packageName, R.layout.widget_schedule_wide_item).apply {
            val prefs = context.getSharedPreferences("nornelio_home_widgets", Context.MODE_PRIVATE)
            // The font scale is read from preferences on every row build rather than cached at
            // refresh.
            applyWidgetFontScale(context, this, widgetFontScale(prefs, "schedule_wide"))
            val itemTextColor = if (item.completed) colors.muted else colors.ink
            // The accent color goes only to unfinished rows whose time text equals the fixed
            // overdue label.
            val timeColor = if (!item.completed && item.time == "已逾期") colors.accent else colors.muted
            val checkColor = if (item.completed) colors.muted else colors.ink
            setTextViewText(
                R.id.widget_schedule_item_title,
                if (item.completed) {
                    SpannableString(item.title).apply {
                        // The strikethrough spans the whole title.
                        setSpan(StrikethroughSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                } else {
                    item.title
                },
            )
            setTextColor(R.id.widget_schedule_item_title, itemTextColor)
            setTextViewText(
                R.id.widget_schedule_item_time,
                if (item.completed) "已完成" else item.time,
            )
            // The time view hides only for blank, unfinished rows; completed rows always show the
            // done label.
            setViewVisibility(
                R.id.widget_schedule_item_time,
                if (item.time.isBlank() && !item.completed) View.GONE else View.VISIBLE,
            )
            setTextColor(R.id.widget_schedule_item_time, timeColor)
            setTextViewText(
                R.id.widget_schedule_item_check,
                if (item.completed) "☑" else "□",
            )
            setTextColor(R.id.widget_schedule_item_check, checkColor)
            // The description names the action a tap would take: undoing completion for done rows,
            // completing otherwise.
            setContentDescription(
                R.id.widget_schedule_item_root,
                if (item.completed) {
                    "取消完成待办：${item.title}"
                } else {
                    "完成待办：${item.title}"
                },
            )
            // The same action string is sent whether the row is done or not; it is merged into the
            // list's click template.
            setOnClickFillInIntent(
                R.id.widget_schedule_item_root,
                Intent().putExtra("widgetAction", "complete_reminder:${item.reminderId}"),
            )
        }
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * Uses the reminder id's hash so a row keeps its id when its position changes, as hasStableIds
     * promises; the position is the fallback.
     */
    override fun getItemId(position: Int): Long = items.getOrNull(position)?.reminderId?.hashCode()?.toLong()
        ?: position.toLong()

    override fun hasStableIds(): Boolean = true
}
