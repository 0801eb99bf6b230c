@file:JvmName("WidgetTypographyKt")

package com.nornelio.nornelio

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews
import org.json.JSONObject

/**
 * A per-kind fontScale override wins over the global widgetFontScale, and malformed JSON falls
 * back to the global value. The result is clamped, e.g. 2.0 becomes 1.3. NaN or an infinite value
 * gives 1.
 */
fun widgetFontScale(prefs: SharedPreferences, kind: String): Float {
    var scale = prefs.getFloat("widgetFontScale", 1f)
    scale = runCatching {
        JSONObject(prefs.getString("widgetAppearanceOverrides", "{}") ?: "")
            .optJSONObject(kind)
            ?.optDouble("fontScale", scale.toDouble())
            ?.toFloat()
    }.getOrNull() ?: scale
    return if (scale.isFinite()) scale.coerceIn(0.8f, 1.3f) else 1f
}

fun applyWidgetFontScale(context: Context, views: RemoteViews, scale: Float) {
    WidgetTypography.sizes(context, views.layoutId).forEach {
        // Scales the layout's own size each time, so repeated calls don't compound. For example,
        // 14sp at 1.2 gives 16.8sp.
        views.setTextViewTextSize(it.id, it.unit, it.size * scale)
    }
}
