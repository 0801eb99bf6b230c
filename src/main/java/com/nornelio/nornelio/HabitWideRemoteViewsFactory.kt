/*
 * Builds the rows of a scrollable weekly habit widget: one row per habit, each with seven day
 * cells. onDataSetChanged reloads the items and colors from the "nornelio_home_widgets"
 * preferences for this widget id. It then derives the per-cell text width and the extra row
 * padding from the widget's size options. getViewAt reads those fields, so it relies on
 * onDataSetChanged having run first. Each cell's text is shrunk to fit, styled by its done and
 * scheduled flags, and given a fill-in intent that carries a check-in action.
 */
package com.nornelio.nornelio

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

internal class HabitWideRemoteViewsFactory(
  private val context: Context,
  intent: Intent,
) : RemoteViewsService.RemoteViewsFactory {
  /**
   * When the intent has no widget id, this is INVALID_APPWIDGET_ID and onDataSetChanged leaves the
   * list empty.
   */
  private val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
  private var items: List<HabitWeeklyWidgetItem> = emptyList()
  private var colors = remoteWidgetColors(context, context.getSharedPreferences("nornelio_home_widgets", Context.MODE_PRIVATE), "habit_wide")
  /**
   * Both sizes stay zero until onDataSetChanged computes them from the widget's current options.
   */
  private var cellTextWidthPx = 0f
  private var rowExtraHeightPx = 0

  override fun onCreate() {
  }

  override fun onDataSetChanged() {
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      items = emptyList()
      return
    }

    val rawWidgetData = context.getSharedPreferences("nornelio_home_widgets", Context.MODE_PRIVATE)
    colors = remoteWidgetColors(context, rawWidgetData, "habit_wide")
    items = habitWeeklyWidgetItems(rawWidgetData, widgetId)

    val manager = AppWidgetManager.getInstance(context)
    val options = manager.getAppWidgetOptions(widgetId)
    // The returned width and height, in dp, drive the cell and row sizing below.
    val (widthDp, heightDp) = widgetBitmapDimensionsDp(
      options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
      options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
      options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
      options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT),
      context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE,
      360,
      338,
    )
    // Density converts the dp sizes into the pixel units that RemoteViews padding and Paint
    // measuring use.
    val density = context.resources.displayMetrics.density
    // Width available to the text of one of the seven day cells, minus its padding.
    val cellWidthPx = (((widthDp - 112) * density).toInt() / 7)
    // Widths here are pixels, so 2dp of padding per side plus 2px is
    // subtracted. With widthDp 360 and density 2: 496/7 = 70, then 70 - 8 - 2 = 60px. The floor of
    // 1 keeps later division safe.
    cellTextWidthPx = (cellWidthPx - (2 * density).toInt() * 2 - 2).coerceAtLeast(1).toFloat()
    // With only a few habits, spread the spare height over the rows.
    rowExtraHeightPx = if (items.size in 1..7) {
      (((heightDp - 74) * density).toInt() / items.size - (32 * density).toInt()).coerceAtLeast(0)
    } else {
      // With no items or more than seven, rows keep their natural height and the list scrolls.
      0
    }
  }

  override fun onDestroy() {
    items = emptyList()
  }

  override fun getCount(): Int = items.size

  override fun getViewAt(position: Int): RemoteViews {
    // A position past the end, possible if the data changed mid-bind, gets a plain platform row
    // instead of throwing.
    val item = items.getOrNull(position) ?: return RemoteViews(context.packageName, android.R.layout.simple_list_item_1)
    val rawWidgetData = context.getSharedPreferences("nornelio_home_widgets", Context.MODE_PRIVATE)
    val fontScale = widgetFontScale(rawWidgetData, "habit_wide")
    // Bold 13sp scaled by the widget font scale; the width of each cell's text is measured with
    // this paint.
    val measuredTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      typeface = Typeface.DEFAULT_BOLD
      textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f * fontScale, context.resources.displayMetrics)
    }
    val views = RemoteViews(context.packageName, R.layout.widget_habit_wide_item)
    applyWidgetFontScale(context, views, fontScale)
    // Extra height is split between top and bottom, with any odd pixel at the bottom: 5px gives 2
    // on top and 3 below.
    views.setViewPadding(
      R.id.widget_habit_item_root,
      0,
      rowExtraHeightPx / 2,
      0,
      rowExtraHeightPx - rowExtraHeightPx / 2,
    )
    // Widget scale and system scale multiply: 1.1 × 1.1 = 1.21 exceeds 1.15, so the name is cut to
    // one line.
    views.setInt(
      R.id.widget_habit_item_name,
      "setMaxLines",
      if (fontScale * context.resources.configuration.fontScale > 1.15f) 1 else 2,
    )
    views.setTextViewText(R.id.widget_habit_item_name, item.name)
    views.setTextColor(R.id.widget_habit_item_name, colors.ink)
    views.applyHabitWidgetIcon(R.id.widget_habit_item_icon, item.iconImagePath)
    views.setContentDescription(R.id.widget_habit_item_root, "${item.name}，上下滑动查看本周打卡")

    // These three arrays are indexed in parallel by cell position, so item.cells may hold at most
    // seven entries.
    val cellTextIds = intArrayOf(
      R.id.widget_habit_item_cell_1,
      R.id.widget_habit_item_cell_2,
      R.id.widget_habit_item_cell_3,
      R.id.widget_habit_item_cell_4,
      R.id.widget_habit_item_cell_5,
      R.id.widget_habit_item_cell_6,
      R.id.widget_habit_item_cell_7,
    )
    val cellTargetIds = intArrayOf(
      R.id.widget_habit_item_cell_target_1,
      R.id.widget_habit_item_cell_target_2,
      R.id.widget_habit_item_cell_target_3,
      R.id.widget_habit_item_cell_target_4,
      R.id.widget_habit_item_cell_target_5,
      R.id.widget_habit_item_cell_target_6,
      R.id.widget_habit_item_cell_target_7,
    )
    val cellFillIds = intArrayOf(
      R.id.widget_habit_item_cell_fill_1,
      R.id.widget_habit_item_cell_fill_2,
      R.id.widget_habit_item_cell_fill_3,
      R.id.widget_habit_item_cell_fill_4,
      R.id.widget_habit_item_cell_fill_5,
      R.id.widget_habit_item_cell_fill_6,
      R.id.widget_habit_item_cell_fill_7,
    )
    // Habits without their own color use the theme accent.
    val habitColor = item.color ?: colors.accent
    item.cells.forEachIndexed { index, cell ->
      val cellTextId = cellTextIds[index]
      val cellTargetId = cellTargetIds[index]
      val cellFillId = cellFillIds[index]
      views.setTextViewText(cellTextId, cell.valueText)
      val measuredTextWidth = measuredTextPaint.measureText(cell.valueText)
      // Example: a text width of 80px in a 60px cell gives a scale of 0.75, so a 26px size becomes
      // 19.5px; text that fits keeps full size.
      val textScale = if (measuredTextWidth > cellTextWidthPx) cellTextWidthPx / measuredTextWidth else 1f
      views.setTextViewTextSize(
        cellTextId,
        TypedValue.COMPLEX_UNIT_PX,
        measuredTextPaint.textSize * textScale,
      )
      views.setTextColor(cellTextId, if (cell.done) Color.WHITE else colors.ink)
      // Done and unscheduled cells get the filled shape, while a scheduled day not yet done gets
      // an outline.
      views.setImageViewResource(
        cellFillId,
        if (cell.done || !cell.scheduled) R.drawable.widget_habit_cell_done else R.drawable.widget_habit_cell_outline,
      )
      // Unscheduled days that are not done are shown as a faint grey fill at alpha 72 of 255.
      views.setInt(
        cellFillId,
        "setColorFilter",
        if (cell.done || cell.scheduled) habitColor else Color.rgb(0xb8, 0xb8, 0xb8),
      )
      views.setInt(
        cellFillId,
        "setImageAlpha",
        if (cell.done || cell.scheduled) 255 else 72,
      )
      views.setViewVisibility(cellFillId, View.VISIBLE)
      views.setInt(cellTextId, "setBackgroundResource", 0)
      views.setContentDescription(
        cellTargetId,
        "${item.name}，${cell.dateKey}，${cellDescription(cell)}",
      )
      // Enabled cells carry "habit_checkin:<habitId>:<dateKey>" as their action; disabled cells
      // carry no check-in action and are also disabled below.
      val fillIntent = Intent().putExtra(
        "widgetAction",
        if (cell.enabled) "habit_checkin:${item.habitId}:${cell.dateKey}" else "",
      )
      views.setOnClickFillInIntent(cellTargetId, fillIntent)
      views.setBoolean(cellTargetId, "setEnabled", cell.enabled)
    }
    return views
  }

  override fun getLoadingView(): RemoteViews? = null
  override fun getViewTypeCount(): Int = 1
  /**
   * Ids come from the habit id's hash, falling back to the position, which matches hasStableIds
   * returning true.
   */
  override fun getItemId(position: Int): Long = items.getOrNull(position)?.habitId?.hashCode()?.toLong() ?: position.toLong()
  override fun hasStableIds(): Boolean = true
}
