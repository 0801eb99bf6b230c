/*
 * Supplies the pages of a home-screen counter collection widget, drawing each card's artwork as a
 * bitmap. Each onDataSetChanged reloads the cards from the widget preferences and re-measures the
 * widget's current size into artwork dimensions and a font scale. getViewAt reads that state and
 * builds one page per card, using one of four layouts chosen by the tallCard and stacked flags.
 */
package com.nornelio.nornelio

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

class DayCounterCardRemoteViewsFactory(
    private val context: Context,
    intent: Intent,
    private val tallCard: Boolean,
    private val stacked: Boolean,
) : RemoteViewsService.RemoteViewsFactory {
    /**
     * Read once at construction; if the intent lacks the extra, this is INVALID_APPWIDGET_ID.
     */
    private val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    private var cards: List<CounterWidgetCard> = emptyList()
    /**
     * These 320 by 320 defaults and scale 1 stay in use until onDataSetChanged first overwrites
     * them.
     */
    private var artworkWidthDp = 320
    private var artworkHeightDp = 320
    private var artworkScale = 1f

    override fun onCreate() = Unit

    override fun onDataSetChanged() {
        val prefs = context.getSharedPreferences("nornelio_home_widgets", Context.MODE_PRIVATE)
        // The preference key depends on the widget kind, so tall and resizable widgets keep
        // separate scale settings.
        artworkScale = widgetFontScale(prefs, if (tallCard) "countdown_tall" else "day_counter_resizable")
        cards = counterWidgetCards(prefs, widgetId)
        val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId)
        val widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        // The portrait flag is true whenever orientation is anything other than landscape,
        // including undefined.
        val maxDimensions = widgetBitmapDimensionsDp(
            widthDp,
            heightDp,
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT),
            context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE,
            160,
            160,
        )
        // The third argument is 480 for tall cards and 320 otherwise.
        val (artworkWidth, artworkHeight) = widgetCardArtworkDimensions(maxDimensions.first, maxDimensions.second, if (tallCard) 480 else 320)
        artworkWidthDp = artworkWidth
        artworkHeightDp = artworkHeight
    }

    override fun onDestroy() {
        cards = emptyList()
    }

    override fun getCount(): Int = cards.size

    override fun getViewAt(position: Int): RemoteViews {
        // Wraps the position into the card list, so with 3 cards position 4 shows card index 1.
        val cardIndex = position % cards.size
        val card = cards.getOrNull(cardIndex) ?: return RemoteViews(context.packageName, android.R.layout.simple_list_item_1)
        val layout = when {
            tallCard && stacked -> R.layout.widget_day_counter_tall_card_page
            tallCard -> R.layout.widget_day_counter_tall_card_page_full
            stacked -> R.layout.widget_day_counter_card_page
            else -> R.layout.widget_day_counter_card_page_full
        }
        return RemoteViews(context.packageName, layout).apply {
            setImageViewBitmap(
                R.id.widget_counter_card_art,
                if (stacked) {
                    stackedCardArtwork(context, cards, cardIndex, artworkScale)
                } else {
                    // The clock style passes false here, and its live clock view is shown instead.
                    cardArtwork(context, card, artworkWidthDp, artworkHeightDp, card.style != "clock", artworkScale)
                },
            )
            // With 3 cards at index 1 titled Trip, this reads "Trip，2/3", using a full-width
            // comma.
            setContentDescription(R.id.widget_counter_card_art,
                "${card.title}，${cardIndex + 1}/${cards.size}")
            setViewVisibility(R.id.widget_counter_live_clock, if (card.style == "clock") View.VISIBLE else View.GONE)
            configureCounterLiveTime(this, card, card.style == "flipTime")
            applyWidgetFontScale(context, this, artworkScale)
            // The empty Intent adds no extras, so a click on any card supplies the same fill-in
            // data.
            setOnClickFillInIntent(R.id.widget_counter_card_art, Intent())
        }
    }

    /**
     * Returning null lets the host use its default loading view.
     */
    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    /**
     * Ids are plain positions and reported as unstable, so the host cannot track a card across
     * reloads that reorder the list.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun hasStableIds(): Boolean = false
}
