/*
 * Scales widget text by reading the base text sizes declared in a layout's XML and setting each
 * one again with a multiplier. WidgetTypography parses a layout, following include tags, and
 * caches the sizes per layout id until the resources configuration changes. widgetFontScale
 * derives the multiplier from preferences, and applyWidgetFontScale applies it to every sized view
 * in a RemoteViews.
 */
package com.nornelio.nornelio

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.util.TypedValue
import android.widget.RemoteViews
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

internal object WidgetTypography {
    private val layouts = mutableMapOf<Int, List<WidgetTextSize>>()
    private var configuration: Configuration? = null

    /**
     * Synchronized because the cache and stored configuration are shared; a copy of the
     * configuration is stored, and any difference clears every cached layout before lookup.
     */
    @Synchronized
    fun sizes(context: Context, layout: Int): List<WidgetTextSize> {
        if (configuration != context.resources.configuration) {
            configuration = Configuration(context.resources.configuration)
            layouts.clear()
        }
        layouts[layout]?.let { return it }
        return readSizes(context, layout).also { layouts[layout] = it }
    }

    private fun readSizes(context: Context, layout: Int): List<WidgetTextSize> {
        val result = mutableListOf<WidgetTextSize>()
        val parser = context.resources.getLayout(layout)
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Include tags are followed recursively through their layout attribute; an include
                // whose layout is not a resource reference is skipped.
                if (parser.name == "include") {
                    val nested = parser.getAttributeResourceValue(null, "layout", 0)
                    if (nested != 0) result += readSizes(context, nested)
                    continue
                }
                if (parser.name !in setOf("TextView", "TextClock", "Chronometer", "Button")) continue
                val attrs = context.obtainStyledAttributes(
                    parser,
                    intArrayOf(android.R.attr.textSize, android.R.attr.id),
                )
                try {
                    val id = attrs.getResourceId(1, 0)
                    val value = attrs.peekValue(0)
                    // Only views with an id and a dimension text size are kept; for 14sp, unit is
                    // COMPLEX_UNIT_SP and size is 14.
                    if (id != 0 && value != null && value.type == TypedValue.TYPE_DIMENSION) {
                        result += WidgetTextSize(
                            id = id,
                            unit = value.data and TypedValue.COMPLEX_UNIT_MASK,
                            size = TypedValue.complexToFloat(value.data),
                        )
                    }
                } finally {
                    attrs.recycle()
                }
            }
        } finally {
            parser.close()
        }
        return result
    }
}

/**
 * Starts from the global widgetFontScale, replaced by fontScale in the JSON object under kind in
 * widgetAppearanceOverrides; malformed JSON or a missing entry keeps the global value.
 */
fun widgetFontScale(prefs: SharedPreferences, kind: String): Float {
    var scale = prefs.getFloat("widgetFontScale", 1f)
    scale = runCatching {
        JSONObject(prefs.getString("widgetAppearanceOverrides", "{}") ?: "")
            .optJSONObject(kind)
            ?.optDouble("fontScale", scale.toDouble())
            ?.toFloat()
    }.getOrNull() ?: scale
    // Clamped to 0.8 through 1.3, so 1.5 becomes 1.3; NaN or infinity resets to 1.
    return if (scale.isFinite()) scale.coerceIn(0.8f, 1.3f) else 1f
}

fun applyWidgetFontScale(context: Context, views: RemoteViews, scale: Float) {
    WidgetTypography.sizes(context, views.layoutId).forEach {
        views.setTextViewTextSize(it.id, it.unit, it.size * scale)
    }
}
