/*
 * Turns the counters saved in SharedPreferences as separator-joined parallel lists into widget
 * cards and renders them as RemoteViews collection items. counterWidgetCards decodes the lists and
 * moves the counter pinned to the widget to the front. It recomputes day and clock fields from the
 * saved date, or from the time elapsed since the last sync. counterWidgetInlineItems then picks
 * one of four layouts per card, draws its artwork bitmap (one card or a three-card stack) and sets
 * up the live clock and the flipTime chronometer. The service passes the intent's tallCard and
 * stacked extras to the row factory.
 */
package com.nornelio.nornelio

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/**
 * Builds one collection item per decoded card, in the order counterWidgetCards returns. If no
 * counters are saved, the builder gets no items.
 */
internal fun counterWidgetInlineItems(
    context: Context,
    prefs: SharedPreferences,
    widgetId: Int,
    tallCard: Boolean,
    stacked: Boolean,
    artworkDimensions: Pair<Int, Int>,
    itemWidthDp: Int,
    itemHeightDp: Int,
): RemoteViews.RemoteCollectionItems {
    val cards = counterWidgetCards(prefs, widgetId)
    // The widget kind only chooses which stored font scale applies to every item.
    val widgetKind = if (tallCard) "countdown_tall" else "day_counter_resizable"
    val fontScale = widgetFontScale(prefs, widgetKind)
    val builder = RemoteViews.RemoteCollectionItems.Builder()
        .setHasStableIds(false)
        .setViewTypeCount(1)
    cards.forEachIndexed { index, card ->
        val remoteViews = RemoteViews(
            context.packageName,
            when {
                tallCard && stacked -> R.layout.widget_day_counter_tall_card_page
                tallCard -> R.layout.widget_day_counter_tall_card_page_full
                stacked -> R.layout.widget_day_counter_card_page
                else -> R.layout.widget_day_counter_card_page_full
            },
        )
        // Full-page layouts are sized to the item size passed in; coerceAtLeast(1) turns a zero or
        // negative size into 1dp. Stacked pages keep their layout's own size.
        if (!stacked) {
            remoteViews.setViewLayoutWidth(
                R.id.widget_counter_card_page,
                itemWidthDp.coerceAtLeast(1).toFloat(),
                android.util.TypedValue.COMPLEX_UNIT_DIP,
            )
            remoteViews.setViewLayoutHeight(
                R.id.widget_counter_card_page,
                itemHeightDp.coerceAtLeast(1).toFloat(),
                android.util.TypedValue.COMPLEX_UNIT_DIP,
            )
        }
        remoteViews.setImageViewBitmap(
            R.id.widget_counter_card_art,
            if (stacked) {
                // Stacked art draws this card plus the next two, wrapping around the list.
                stackedCardArtwork(context, cards, index, fontScale)
            } else {
                // Clock-style cards skip the drawn static clock because the live clock view is
                // made visible for them below.
                cardArtwork(
                    context,
                    card,
                    outputWidth = artworkDimensions.first,
                    outputHeight = artworkDimensions.second,
                    drawStaticClock = card.style != "clock",
                    fontScale = fontScale,
                )
            },
        )
        remoteViews.setContentDescription(
            R.id.widget_counter_card_art,
            "${card.title}，${index + 1}/${cards.size}",
        )
        remoteViews.setViewVisibility(
            R.id.widget_counter_live_clock,
            if (card.style == "clock") android.view.View.VISIBLE else android.view.View.GONE,
        )
        configureCounterLiveTime(
            remoteViews = remoteViews,
            card = card,
            visible = card.style == "flipTime",
        )
        applyWidgetFontScale(context, remoteViews, fontScale)
        // An empty fill-in intent lets a tap on the artwork go through the collection's
        // pending-intent template, if one is set.
        remoteViews.setOnClickFillInIntent(R.id.widget_counter_card_art, Intent())
        // Item ids are list positions, which matches setHasStableIds(false).
        builder.addItem(index.toLong(), remoteViews)
    }
    return builder.build()
}

internal fun cardArtwork(
    context: Context,
    card: CounterWidgetCard,
    outputWidth: Int = 320,
    outputHeight: Int = outputWidth,
    drawStaticClock: Boolean = true,
    fontScale: Float = 1f,
): Bitmap {
    return NornelioWidgetProvider.compactCardArtwork(
        card.style,
        card.title,
        card.targetDate,
        card.value,
        card.type,
        card.category,
        card.accent,
        card.hours,
        card.minutes,
        card.seconds,
        card.months,
        card.calendarDays,
        card.imagePath,
        outputWidth,
        outputHeight,
        drawStaticClock,
        false,
        context,
        fontScale,
    )
}

//从后往前绘制三张卡片，形成叠放效果。
internal fun stackedCardArtwork(
    context: Context,
    cards: List<CounterWidgetCard>,
    startIndex: Int,
    fontScale: Float,
): Bitmap {
    // Each layer is drawn at cardArtwork's default 320px size and then scaled into its rectangle.
    val bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    // Layers are drawn back to front, so layer 0, the card at startIndex, ends up on top. Layer 0
    // fills (10, 8, 310, 286) and layer 2 fills (36, 76, 284, 302), so the back cards show below
    // and around the front one.
    for (layer in 2 downTo 0) {
        val card = cards[(startIndex + layer) % cards.size]
        val inset = 10f + layer * 13f
        val top = 8f + layer * 34f
        val bottom = 320f - 18f - ((2 - layer) * 8f)
        canvas.drawBitmap(
            cardArtwork(context, card, fontScale = fontScale),
            null,
            RectF(inset, top, 320f - inset, bottom),
            paint,
        )
    }
    return bitmap
}

//Android不能直接保存和读取List，因此用COUNTER_WIDGET_SEPARATOR符号分隔列表中的元素。
private const val COUNTER_WIDGET_SEPARATOR = "\u001F"
private const val COUNTER_WIDGET_PREFS = "nornelio_home_widgets"
private const val COUNTER_WIDGET_ID_PREFIX = "dayCounterWidgetCounter_"

/**
 * A missing or empty key gives an empty list. The same index across all keys describes the same
 * counter.
 */
private fun SharedPreferences.counterWidgetValues(key: String): List<String> {
    return getString(key, "")
        ?.takeIf { it.isNotEmpty() }
        ?.split(COUNTER_WIDGET_SEPARATOR)
        .orEmpty()
}

//将SharedPreferences中的值转回倒计时卡片。
internal fun counterWidgetCards(
    prefs: SharedPreferences,
    widgetId: Int,
): List<CounterWidgetCard> {
    val ids = prefs.counterWidgetValues("counterIds")
    val titles = prefs.counterWidgetValues("counterTitles")
    val dates = prefs.counterWidgetValues("counterDates")
    val endDates = prefs.counterWidgetValues("counterEndDates")
    val days = prefs.counterWidgetValues("counterDays")
    val months = prefs.counterWidgetValues("counterMonths")
    val calendarDays = prefs.counterWidgetValues("counterCalendarDays")
    val hours = prefs.counterWidgetValues("counterHours")
    val minutes = prefs.counterWidgetValues("counterMinutes")
    val seconds = prefs.counterWidgetValues("counterSeconds")
    val remaining = prefs.counterWidgetValues("counterRemainingSeconds")
    val syncAt = sharedPreferenceLong(prefs, "counterSyncAt")
    val types = prefs.counterWidgetValues("counterTypes")
    val styles = prefs.counterWidgetValues("counterCardStyles")
    val categories = prefs.counterWidgetValues("counterCategoryLabels")
    val accents = prefs.counterWidgetValues("counterAccentColors")
    val images = prefs.counterWidgetValues("counterImagePaths")
    //寻找小部件需要显示的倒计时（与用户配置的倒计时进行比较）。
    val selectedId = prefs.getString(COUNTER_WIDGET_ID_PREFIX + widgetId, null)
    val selectedStyle = prefs.getString("dayCounterWidgetCardStyle_$widgetId", null)
    val now = System.currentTimeMillis()
    // The titles list sets the card count; the other lists are read with getOrNull, so a shorter
    // list falls back to defaults. sortedBy on a Boolean puts the selected id (false) first and
    // keeps the others in stored order.
    return titles.indices
        .sortedBy { index -> ids.getOrNull(index) != selectedId }
        .map { index ->
            val target = dates.getOrElse(index) { "" }
            // Returns null when the target date does not parse; each field below then falls back
            // to the stored or derived value.
            val widgetTime = dayCounterWidgetTime(
                target,
                types.getOrNull(index),
                endDates.getOrNull(index),
                now,
            )
            val storedRemaining = remaining.getOrNull(index)?.toLongOrNull()
            // Stored remaining seconds take priority. Otherwise 1 h, 1 min and 40 s gives 3600 +
            // 60 + 40 = 3700.
            val duration =
                storedRemaining ?: ((hours.getOrNull(index)?.toLongOrNull() ?: 0L) * 3_600L) +
                    ((minutes.getOrNull(index)?.toLongOrNull() ?: 0L) * 60L) +
                    (seconds.getOrNull(index)?.toLongOrNull() ?: 0L)
            // With no sync time saved, no elapsed time is applied. A clock earlier than syncAt
            // counts as 0.
            val elapsed = if (syncAt > 0L) ((now - syncAt) / 1000L).coerceAtLeast(0L) else 0L
            // Countups add the elapsed time and countdowns subtract it, stopping at 0. For
            // example, 3700 − 100 = 3600 gives 1 h 0 min 0 s.
            val totalSeconds = if (types.getOrNull(index) == "countup") {
                duration + elapsed
            } else {
                (duration - elapsed).coerceAtLeast(0L)
            }
            // Missing ids become "counter_<index>", which can never equal a stored selectedId.
            val id = ids.getOrNull(index) ?: "counter_$index"
            // The counter pinned to this widget takes the card style it was pinned with.
            val style = selectedStyle?.takeIf { id == selectedId } ?: styles.getOrNull(index).orEmpty().ifBlank { "poster" }
            CounterWidgetCard(
                id,
                style,
                titles[index],
                target,
                widgetTime?.daysValue ?: days.getOrNull(index)?.toFloatOrNull()?.toInt() ?: 0,
                widgetTime?.months ?: months.getOrNull(index)?.toIntOrNull() ?: 0,
                widgetTime?.calendarDays ?: calendarDays.getOrNull(index)?.toIntOrNull() ?: 0,
                widgetTime?.hours ?: ((totalSeconds / 3_600L) % 24L).toInt(),
                widgetTime?.minutes ?: ((totalSeconds / 60L) % 60L).toInt(),
                widgetTime?.seconds ?: (totalSeconds % 60L).toInt(),
                widgetTime?.totalSeconds ?: totalSeconds,
                widgetTime?.countDown ?: (types.getOrNull(index) != "countup"),
                widgetTime?.running ?: true,
                types.getOrNull(index),
                categories.getOrNull(index).orEmpty(),
                accents.getOrNull(index)?.let(::parseCounterWidgetColor) ?: 0,
                images.getOrNull(index)?.takeIf { it.isNotBlank() },
            )
        }
}

//flipTime卡片的秒数由Chronometer随系统时间走动。
internal fun configureCounterLiveTime(
    remoteViews: RemoteViews,
    card: CounterWidgetCard,
    visible: Boolean,
) {
    // Hours and minutes are fixed text; only the seconds view ticks, because it is a Chronometer.
    remoteViews.setViewVisibility(
        R.id.widget_counter_live_flip,
        if (visible) android.view.View.VISIBLE else android.view.View.GONE,
    )
    if (!visible) return
    remoteViews.setTextViewText(R.id.widget_counter_live_hours, card.hours.coerceAtLeast(0).toString().padStart(2, '0'))
    remoteViews.setTextViewText(R.id.widget_counter_live_minutes, card.minutes.coerceAtLeast(0).toString().padStart(2, '0'))
    val now = SystemClock.elapsedRealtime()
    // Only the part within one day is used: 90061 s gives 3661 s.
    val displaySeconds = card.totalSeconds.coerceAtLeast(0L) % 86_400L
    // For a countdown the base is placed displaySeconds ahead of elapsedRealtime, and for a
    // countup it is placed that far behind. The chronometer then shows that offset and keeps
    // moving when running is true.
    remoteViews.setChronometer(
        R.id.widget_counter_live_seconds,
        if (card.countDown) {
            now + displaySeconds * 1_000L
        } else {
            now - displaySeconds * 1_000L
        },
        "%s",
        card.running,
    )
    remoteViews.setChronometerCountDown(R.id.widget_counter_live_seconds, card.countDown)
}

/**
 * An 8-character value loses its first two characters, so "FF112233" is parsed as "#112233". Any
 * parse failure gives 0.
 */
private fun parseCounterWidgetColor(value: String): Int {
    return runCatching {
        Color.parseColor(
            "#" + if (value.length == 8) value.drop(2) else value,
        )
    }.getOrDefault(0)
}

/** Serves the list rows of the widget below API 31. */
class DayCounterCardRemoteViewsService : RemoteViewsService() {
    /**
     * Both extras default to false when absent.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        DayCounterCardRemoteViewsFactory(
            applicationContext,
            intent,
            intent.getBooleanExtra("tallCard", false),
            intent.getBooleanExtra("stacked", false),
        )
}
