/*
 * Feeds the rows of the timetable week widget, drawing each row as one bitmap with seven day
 * columns. onDataSetChanged reads the widget preferences and builds the seven dates of the shown
 * week. It parses the stored lessons, transposes them into rows with timetableWeekRows, and stores
 * the widget width. getViewAt depends on the rows and width that onDataSetChanged stores, so
 * before the first refresh it draws nothing at a default width of 360 dp.
 */
package com.nornelio.nornelio

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray

class TimetableWeekFactory(
    private val context: Context,
    intent: Intent,
) : RemoteViewsService.RemoteViewsFactory {
    /**
     * If the intent has no widget id, the invalid id is used, and it still forms the offset
     * preference key.
     */
    private val widgetId = intent.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID,
    )

    /**
     * Each row holds one slot per day column, and a slot is null when that day has fewer lessons
     * than the row index.
     */
    private var rows: List<List<TimetableWidgetLesson?>> = emptyList()
    private var width = 360

    override fun onCreate() = Unit

    override fun onDataSetChanged() {
        val preferences = context.getSharedPreferences(
            "nornelio_home_widgets",
            Context.MODE_PRIVATE,
        )
        val offset = preferences.getInt(
            "timetableOffset_$widgetId",
            0,
        )
        // The first weekday is stored as a float and truncated, with 1 as the default.
        val start = timetableWidgetWeekStart(
            scheduleWidgetDate(offset),
            preferences.getFloat("timetableWeekStartsOn", 1f).toInt(),
        )
        // Locale.US keeps the digits ASCII, so these strings can equal the lessons' day values.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dates = (0..6).map {
            // Cloning each time leaves start unchanged, so entry n is always start plus n days.
            format.format((start.clone() as Calendar).apply { add(Calendar.DATE, it) }.time)
        }
        // Malformed JSON yields no lessons. Array entries that are not objects are skipped.
        val lessons = runCatching {
            val array = JSONArray(
                preferences.getString("timetableEntries", "[]"),
            )
            (0 until array.length()).mapNotNull {
                array.optJSONObject(it)?.let {
                    // The colour is read as a Long, so ARGB values above 2147483647 wrap into the
                    // signed Int that Paint expects.
                    TimetableWidgetLesson(
                        it.optString("day"),
                        it.optString("name"),
                        it.optInt("start"),
                        it.optString("time"),
                        it.optString("room"),
                        it.optLong("color").toInt(),
                    )
                }
            }
        }.getOrDefault(emptyList())
        // When the timetable is disabled the row list is empty, so getCount returns 0.
        rows = if (preferences.getBoolean("timetableEnabled", true)) {
            timetableWeekRows(
                dates,
                lessons,
            )
        } else {
            emptyList()
        }
        val options = AppWidgetManager.getInstance(context)
            .getAppWidgetOptions(widgetId)
        // Only the first value of the returned pair is kept, and it is used as the width in dp.
        width = widgetBitmapDimensionsDp(
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT),
            context.resources.configuration.orientation !=
                Configuration.ORIENTATION_LANDSCAPE,
            360,
            338,
        ).first.toInt()
    }

    override fun onDestroy() {
        rows = emptyList()
    }

    override fun getCount() = rows.size
    /**
     * A position past the end gives empty cells and a blank bitmap.
     */
    override fun getViewAt(position: Int): RemoteViews {
        val cells = rows.getOrNull(position).orEmpty()
        val density = context.resources.displayMetrics.density
        val preferences = context.getSharedPreferences(
            "nornelio_home_widgets",
            Context.MODE_PRIVATE,
        )
        val scale = widgetFontScale(
            preferences,
            "timetable_week",
        )
        // The bitmap is sized in pixels, at least 1 each way. Scaling the canvas by density
        // afterwards lets all drawing below use dp.
        val bitmap = Bitmap.createBitmap(
            (width * density).toInt().coerceAtLeast(1),
            (75 * density).toInt().
            coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        canvas.scale(density, density)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val weekPadding = 12f
        val weekGap = 3f
        // With a width of 360 each column is (360 - 24) / 7 = 48 dp wide.
        val columnWidth = (width - weekPadding * 2) / 7
        cells.forEachIndexed { dayIndex, lesson ->
            lesson ?: return@forEachIndexed
            // For the first column x is 12 + 1.5 = 13.5. The card is 45 dp wide, and text may use
            // 48 - 9 = 39 dp.
            val x = weekPadding + dayIndex * columnWidth + weekGap / 2
            val cardWidth = columnWidth - weekGap * 3
            paint.color = lesson.color
            canvas.drawRoundRect(
                RectF(
                    x,
                    0f,
                    x + columnWidth - weekGap,
                    72f,
                ),
                5f,
                5f,
                paint,
            )
            // This bold 10 size is what breakText measures the title with, so the title split uses
            // the same font as the drawn title.
            paint.textSize = 10f * scale
            paint.typeface = Typeface.DEFAULT_BOLD
            // Text that is too wide is cut to fit - 1 characters plus an ellipsis. If only one
            // character fits, it is cut without an ellipsis.
            fun drawText(
                text: String,
                x: Float,
                y: Float,
                size: Float = 10f,
                bold: Boolean = false,
            ) {
                paint.color = Color.WHITE
                paint.textSize = size * scale
                paint.typeface =
                    if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                val fit = paint.breakText(text, true, cardWidth, null)
                canvas.drawText(
                    if (fit < text.length && fit > 1) {
                        "${text.take(fit - 1)}…"
                    } else {
                        text.take(fit)
                    },
                    x,
                    y,
                    paint,
                )
            }
            // The title is split into two lines. The second line takes the remainder and gets an
            // ellipsis if it is still too long.
            val firstLineLength = paint.breakText(lesson.name, true, cardWidth, null)
            val titleLine = lesson.name.take(firstLineLength)
            drawText(titleLine, x + weekGap, 14f, bold = true)
            drawText(lesson.name.drop(firstLineLength), x + weekGap, 27f, bold = true)
            // Start is in minutes, so 545 gives "09:05".
            val time = String.format(
                Locale.US,
                "%02d:%02d",
                lesson.start / 60,
                lesson.start % 60,
            )
            drawText(time, x + weekGap, 48f)
            drawText(lesson.room, x + weekGap, 64f, 9f)
        }
        return RemoteViews(context.packageName, R.layout.widget_timetable_week_row).
        apply {
            setImageViewBitmap(
                R.id.widget_timetable_week_row,
                bitmap,
            )
            // The content description lists every lesson in the row, joined with a full-width
            // comma.
            setContentDescription(
                R.id.widget_timetable_week_row,
                cells.filterNotNull().joinToString("，") {
                    "${it.day} ${it.name} ${it.time} ${it.room}"
                },
            )
            // An empty fill-in intent makes a tap on the row use the collection's click template
            // as it is.
            setOnClickFillInIntent(
                R.id.widget_timetable_week_row,
                Intent(),
            )
        }
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount() = 1
    override fun getItemId(position: Int) = position.toLong()
    /**
     * Item ids are only positions, so they are reported as unstable.
     */
    override fun hasStableIds() = false
}
