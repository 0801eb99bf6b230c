/*
 * Builds a widget collection eagerly by driving a factory through its whole lifecycle. It calls
 * onCreate, refreshes the data, copies every position's id and view, then calls `onDestroy` in
 * `finally` so the factory is released even if a read throws.
 */
package com.nornelio.nornelio

import android.widget.RemoteViews
import android.widget.RemoteViewsService

fun widgetInlineItems(factory: RemoteViewsService.RemoteViewsFactory): RemoteViews.RemoteCollectionItems {
    factory.onCreate()
    try {
        factory.onDataSetChanged()
        return RemoteViews.RemoteCollectionItems.Builder()
            .setHasStableIds(factory.hasStableIds())
            .setViewTypeCount(factory.viewTypeCount)
            .also { builder ->
                repeat(factory.count) { position ->
                    builder.addItem(factory.getItemId(position), factory.getViewAt(position))
                }
            }
            .build()
    } finally {
        factory.onDestroy()
    }
}
