/*
 * Turns shared-preference data into the schedule widget's rows and colors. scheduleWidgetItems
 * reads parallel lists joined by a separator and lines them up by index. It keeps the entries that
 * pass the per-widget date offset and the completion filter. remoteWidgetColors picks a palette
 * from a per-kind override or the global setting, plus night mode. It then replaces the palette's
 * panel, ink and muted colors with ones derived from the configured text color. Below API 31 the
 * service hands out rows through a factory, and scheduleWidgetInlineItems builds the same factory
 * for inline collection items.
 */
package com.nornelio.nornelio

import android.app.UiModeManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.core.graphics.ColorUtils
import org.json.JSONObject

/**
 * ASCII unit separator that joins the values of each stored list; splitWidgetValues cuts on it.
 */
private const val SCHEDULE_WIDGET_SEPARATOR = "\u001F"
/**
 * Prefix of the per-widget filter key, so widget 7 reads "scheduleFilter_7".
 */
private const val SCHEDULE_WIDGET_FILTER = "scheduleFilter_"
private const val SCHEDULE_WIDGET_PREFS = "nornelio_home_widgets"
private const val SCHEDULE_WIDGET_ACTION = "widgetAction"
private const val SCHEDULE_WIDGET_KIND = "schedule_wide"

/**
 * Builds the factory with a bare intent that holds only the widget id and hands it to
 * widgetInlineItems.
 */
internal fun scheduleWidgetInlineItems(context: Context, widgetId: Int): RemoteViews.RemoteCollectionItems =
  widgetInlineItems(
    ScheduleWideRemoteViewsFactory(
      context,
      Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
    ),
  )

internal fun scheduleWidgetItems(
  prefs: SharedPreferences,
  widgetId: Int,
): List<ScheduleWidgetItem> {
  val ids = splitWidgetValues(prefs.getString("calendarTodoIds", ""))
  // The default for scheduleTodoDates is the calendarTodoDates value, so the older key is used
  // only when the newer one is absent.
  val dates =
    splitWidgetValues(prefs.getString("scheduleTodoDates", prefs.getString("calendarTodoDates", "")))
  val titles = splitWidgetValues(prefs.getString("calendarTodoTitles", ""))
  val times = splitWidgetValues(prefs.getString("calendarTodoTimes", ""))
  val completed = splitWidgetValues(prefs.getString("calendarTodoCompleted", ""))
  val completedDates = splitWidgetValues(prefs.getString("calendarTodoCompletedDates", ""))
  val filter = prefs.getString("$SCHEDULE_WIDGET_FILTER$widgetId", "all").orEmpty()
  // Date offset chosen for this widget, or 0 when it was never set.
  val dateOffset = prefs.getInt("scheduleDateOffset_$widgetId", 0)
  // Titles drive the loop. If the ids, dates, times or completion lists are shorter, getOrNull
  // yields empty strings instead of an index error.
  return titles.indices.mapNotNull { index ->
    val title = titles.getOrNull(index).orEmpty()
    val id = ids.getOrNull(index).orEmpty()
    // Entries that lack a title or an id are dropped.
    if (title.isBlank() || id.isBlank()) return@mapNotNull null
    // Only the exact string "true" counts as completed; anything else, including a missing value,
    // is pending.
    val itemCompleted = completed.getOrNull(index) == "true"
    val date = dates.getOrNull(index).orEmpty()
    val completedDate = completedDates.getOrNull(index).orEmpty()
    val matchesSelectedDate =
      scheduleWidgetDateMatches(date, itemCompleted, completedDate, dateOffset)
    // "completed" and "pending" split on the flag; "all" and any unknown value keep every item.
    val matchesFilter =
      when (filter) {
        "completed" -> itemCompleted
        "pending" -> !itemCompleted
        else -> true
      }
    // An item becomes a row only if it passes both the date check and the filter.
    if (matchesSelectedDate && matchesFilter)
      ScheduleWidgetItem(
        reminderId = id,
        title = title,
        time = times.getOrNull(index).orEmpty(),
        completed = itemCompleted,
      )
    else null
  }
}

internal fun remoteWidgetColors(
  context: Context,
  prefs: SharedPreferences,
  kind: String,
): ScheduleWidgetColors {
  // Night mode only chooses between the two variants of a palette; "white" has a single variant.
  val night = scheduleIsNightMode(context)
  val colors =
    when (scheduleConfiguredWidgetPalette(prefs, kind)) {
      "monochrome" ->
        if (night)
          ScheduleWidgetColors(
            Color.rgb(14, 15, 17),
            Color.rgb(26, 28, 32),
            Color.rgb(245, 246, 247),
            Color.rgb(184, 188, 195),
            Color.rgb(241, 243, 245),
          )
        else
          ScheduleWidgetColors(
            Color.rgb(245, 246, 248),
            Color.WHITE,
            Color.rgb(17, 24, 39),
            Color.rgb(93, 102, 115),
            Color.rgb(31, 41, 55),
          )
      "purple" ->
        if (night)
          ScheduleWidgetColors(
            Color.rgb(19, 13, 34),
            Color.rgb(36, 27, 54),
            Color.rgb(248, 244, 255),
            Color.rgb(201, 189, 217),
            Color.rgb(185, 163, 255),
          )
        else
          ScheduleWidgetColors(
            Color.rgb(248, 245, 255),
            Color.WHITE,
            Color.rgb(16, 43, 73),
            Color.rgb(111, 131, 152),
            Color.rgb(113, 86, 200),
          )
      "pink" ->
        if (night)
          ScheduleWidgetColors(
            Color.rgb(25, 10, 17),
            Color.rgb(42, 21, 30),
            Color.rgb(255, 244, 247),
            Color.rgb(214, 184, 195),
            Color.rgb(255, 145, 183),
          )
        else
          ScheduleWidgetColors(
            Color.rgb(255, 245, 248),
            Color.WHITE,
            Color.rgb(16, 43, 73),
            Color.rgb(111, 131, 152),
            Color.rgb(201, 47, 109),
          )
      "green" ->
        if (night)
          ScheduleWidgetColors(
            Color.rgb(7, 26, 18),
            Color.rgb(18, 43, 33),
            Color.rgb(240, 255, 248),
            Color.rgb(179, 211, 197),
            Color.rgb(117, 221, 178),
          )
        else
          ScheduleWidgetColors(
            Color.rgb(241, 251, 246),
            Color.WHITE,
            Color.rgb(16, 43, 73),
            Color.rgb(111, 131, 152),
            Color.rgb(22, 131, 91),
          )
      "white" ->
        ScheduleWidgetColors(
          Color.WHITE,
          Color.WHITE,
          Color.rgb(17, 24, 39),
          Color.rgb(93, 102, 115),
          Color.rgb(31, 41, 55),
        )
      else ->
        if (night)
          ScheduleWidgetColors(
            Color.rgb(7, 24, 39),
            Color.rgb(18, 40, 58),
            Color.rgb(242, 248, 252),
            Color.rgb(185, 202, 215),
            Color.rgb(90, 167, 247),
          )
        else
          ScheduleWidgetColors(
            Color.rgb(240, 248, 255),
            Color.WHITE,
            Color.rgb(17, 17, 17),
            Color.argb(153, 0, 0, 0),
            Color.rgb(35, 136, 245),
          )
    }
  // Only surface and accent survive from the palette, because the copy below replaces panel, ink
  // and muted. For example, opaque white text has luminance 1.0, which is above 0.5, so the panel
  // becomes rgb(24, 32, 43) and the muted alpha is 255 × 0.82 = 209.
  val textColor = scheduleWidgetTextColor(prefs, kind)
  // The panel contrasts with the configured text color; muted text is a faded variant of it.
  return colors.copy(
    panel = if (ColorUtils.calculateLuminance(textColor) > 0.5) Color.rgb(24, 32, 43) else Color.WHITE,
    ink = textColor,
    muted =
      Color.argb(
        (Color.alpha(textColor) * 0.82f).toInt(),
        Color.red(textColor),
        Color.green(textColor),
        Color.blue(textColor),
      ),
  )
}

/**
 * True when either the resource configuration or the UiModeManager reports night; a missing
 * service counts as not night.
 */
private fun scheduleIsNightMode(context: Context): Boolean {
  val configurationNight =
    (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
      Configuration.UI_MODE_NIGHT_YES
  val manager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
  val managerNight = manager != null && manager.nightMode == UiModeManager.MODE_NIGHT_YES
  return configurationNight || managerNight
}

private fun scheduleConfiguredWidgetTextColor(prefs: SharedPreferences): Int =
  scheduleParseWidgetTextColor(prefs.getString("widgetTextColor", "FF111111").orEmpty())

/**
 * Adds a leading # when it is absent, so "FF111111" parses as #FF111111. Input that cannot be
 * parsed falls back to rgb(17, 17, 17).
 */
private fun scheduleParseWidgetTextColor(raw: String): Int =
  runCatching { Color.parseColor(if (!raw.startsWith('#')) "#$raw" else raw) }
    .getOrDefault(Color.rgb(17, 17, 17))

/**
 * A non-blank textColor in the per-kind override wins over the global widgetTextColor, whose
 * default is FF111111.
 */
private fun scheduleWidgetTextColor(prefs: SharedPreferences, kind: String): Int {
  val override =
    scheduleAppearanceOverride(prefs, kind)?.optString("textColor")?.takeIf { it.isNotBlank() }
  if (override != null) return scheduleParseWidgetTextColor(override)
  return scheduleParseWidgetTextColor(prefs.getString("widgetTextColor", "FF111111").orEmpty())
}

/**
 * Returns the object stored under kind inside the widgetAppearanceOverrides JSON, or null when the
 * JSON is malformed or has no entry for that kind.
 */
private fun scheduleAppearanceOverride(prefs: SharedPreferences, kind: String): JSONObject? {
  val raw = prefs.getString("widgetAppearanceOverrides", "{}").orEmpty()
  return runCatching { JSONObject(raw).optJSONObject(kind) }.getOrNull()
}

/**
 * Resolves the palette name in this order: per-kind override, then global widgetPalette, then a
 * fallback chosen by the global text color.
 */
private fun scheduleConfiguredWidgetPalette(prefs: SharedPreferences, kind: String): String {
  val override =
    scheduleAppearanceOverride(prefs, kind)?.optString("palette")?.takeIf { it.isNotBlank() }
  val palette = override ?: prefs.getString("widgetPalette", null)
  // A name outside the known set, including null, falls through, so the set check guarantees
  // palette is non-null at the !! below.
  if (setOf("blue", "pink", "green", "monochrome", "purple", "white").contains(palette)) {
    return palette!!
  }
  // Without a known palette, white text falls back to the monochrome look.
  return if (scheduleConfiguredWidgetTextColor(prefs) == Color.WHITE) "monochrome" else "blue"
}

/**
 * Null or empty input gives an empty list rather than one empty string; two values joined by the
 * separator give a two-element list.
 */
internal fun splitWidgetValues(value: String?): List<String> =
  if (value.isNullOrEmpty()) emptyList() else value.split(SCHEDULE_WIDGET_SEPARATOR)

/** Serves the list rows of the widget below API 31. */
class ScheduleWideRemoteViewsService : RemoteViewsService() {
    // Each call creates a new factory bound to the application context and the incoming intent.
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        ScheduleWideRemoteViewsFactory(applicationContext, intent)
}
