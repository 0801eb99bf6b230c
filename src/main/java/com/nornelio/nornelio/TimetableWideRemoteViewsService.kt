/*
 * Chooses which timetable rows the wide widget lists, and supplies them either through a
 * RemoteViewsService or as inline collection items, both built on the same factory.
 */
package com.nornelio.nornelio

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService

fun timetableWideItems(
    entries: List<TimetableWideItem>,
    day: String,
    minutes: Int,
): List<TimetableWideItem> {
    val dayItems = entries.filter { it.day == day }.sortedBy { it.start }
    // A day with any training row is shown whole.
    if (dayItems.any { it.training }) return dayItems
    // Ended rows are dropped, but if every row has ended the whole day stays, e.g. at minute 1440.
    return dayItems.filter { it.end > minutes }.ifEmpty { dayItems }
}

fun timetableWidgetInlineItems(context: Context, widgetId: Int): RemoteViews.RemoteCollectionItems {
    val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
    return widgetInlineItems(TimetableWideRemoteViewsFactory(context, intent))
}

/** Serves the list rows of the widget below API 31. */
class TimetableWideRemoteViewsService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        TimetableWideRemoteViewsFactory(applicationContext, intent)
}
