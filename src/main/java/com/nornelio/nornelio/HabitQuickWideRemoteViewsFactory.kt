/*
 * Builds the list rows of the habit quick widget. onDataSetChanged reloads colors and habit items
 * from shared preferences on each refresh and caches them. getViewAt builds one row from the
 * cached items, re-reading the font scale each time. Each row carries a fill-in intent whose
 * check-in action names the habit and today's local date.
 */
package com.nornelio.nornelio

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/**
 * Builds rows for the habit quick widget from the "nornelio_home_widgets" preferences.
 */
internal class HabitQuickWideRemoteViewsFactory(
    private val context: Context,
    intent: Intent,
) : RemoteViewsService.RemoteViewsFactory {
    /**
     * With an invalid widget ID, every refresh leaves the list empty.
     */
    private val widgetId = intent.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID,
    )
    /**
     * Colors are loaded at construction so they exist before the first refresh, and
     * onDataSetChanged replaces them.
     */
    private var colors: ScheduleWidgetColors =
        remoteWidgetColors(context, context.getSharedPreferences("nornelio_home_widgets", Context.MODE_PRIVATE), "habit_quick_wide")
    private var items: List<HabitQuickWidgetItem> = emptyList()

    override fun onCreate() = Unit

    override fun onDataSetChanged() {
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            items = emptyList()
            return
        }
        val preferences = context.getSharedPreferences("nornelio_home_widgets", Context.MODE_PRIVATE)
        colors = remoteWidgetColors(context, preferences, "habit_quick_wide")
        items = habitQuickWidgetItems(preferences)
    }

    override fun onDestroy() {
        items = emptyList()
    }

    override fun getCount(): Int = items.size

    override fun getViewAt(position: Int): RemoteViews {
        // A position beyond the cached list returns a plain placeholder row instead of failing.
        val item = items.getOrNull(position) ?: return RemoteViews(
            context.packageName,
            android.R.layout.simple_list_item_1,
        )

        val views = RemoteViews(context.packageName, R.layout.widget_habit_quick_wide_item)
        val preferences = context.getSharedPreferences(
            "nornelio_home_widgets",
            Context.MODE_PRIVATE,
        )
        applyWidgetFontScale(context, views, widgetFontScale(preferences, "habit_quick_wide"))
        // Takes the count before the slash, so "3/5" gives "3" and "/5" gives "0". Progress with
        // no slash is used whole.
        val count = item.progress.substringBefore('/').ifBlank { "0" }
        // The icon text is ✓ when done, the current count for count-based habits, and + otherwise.
        views.setTextViewText(
            R.id.widget_quick_item_icon,
            if (item.completed) {
                "✓"
            } else if (item.countBased) {
                count
            } else {
                "+"
            },
        )
        views.setTextColor(R.id.widget_quick_item_icon, Color.WHITE)
        // The separate done mark shows only for completed habits with a custom icon. Without a
        // custom icon, the ✓ text already marks completion.
        val hasCustomIcon = views.applyHabitWidgetIcon(
            R.id.widget_quick_item_habit_icon,
            item.iconImagePath,
            R.id.widget_quick_item_icon,
        )
        views.setViewVisibility(
            R.id.widget_quick_item_done,
            if (item.completed && hasCustomIcon) {
                View.VISIBLE
            } else {
                View.GONE
            },
        )
        views.setTextViewText(R.id.widget_quick_item_name, item.name)
        views.setTextColor(R.id.widget_quick_item_name, colors.ink)
        views.setTextViewText(R.id.widget_quick_item_progress, item.progress)
        views.setTextColor(R.id.widget_quick_item_progress, colors.muted)
        views.setContentDescription(
            R.id.widget_quick_item_root,
            "${item.name}，${item.progress}，点击${if (item.completed) "撤销" else "打卡"}",
        )
        // The fill-in extra is merged into the collection's click template. The date key is
        // computed when the row is built, so a row built before midnight keeps the earlier date
        // until the next refresh.
        views.setOnClickFillInIntent(
            R.id.widget_quick_item_root,
            Intent().putExtra(
                "widgetAction",
                "habit_checkin:${item.habitId}:${habitQuickLocalDateKey()}",
            ),
        )

        return views
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * IDs come from habitId, so they follow the habit across reordering. Out-of-range positions
     * fall back to the position itself.
     */
    override fun getItemId(position: Int): Long =
        items.getOrNull(position)?.habitId?.hashCode()?.toLong() ?: position.toLong()

    override fun hasStableIds(): Boolean = true
}
