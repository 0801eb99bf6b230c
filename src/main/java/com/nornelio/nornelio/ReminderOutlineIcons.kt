/*
 * Turns a habit's icon name into one of a fixed set of symbols and builds a Drawable that strokes
 * that symbol's outline. forHabit picks the symbol by keyword, path lays out the geometry in
 * 24-unit grid coordinates, and OutlineDrawable scales that path to its bounds at draw time. The
 * host must set bounds before drawing. Colour, alpha and colour filter all live on the one Paint
 * each drawable owns.
 */
package com.nornelio.nornelio

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import java.util.Locale

/** Outline icons drawn in code on a 24 x 24 grid, stroked in the colour they are asked for. */
object ReminderOutlineIcons {
    enum class Symbol { BACK, CLOSE, LEAF, UP, DOWN, WATER, BOOK, ACTIVITY, MOON, HEART, STAR }

    /** Maps a habit's icon name or kind to its symbol by keyword; anything else is a leaf. */
    fun forHabit(iconName: String): Symbol {
        // Lowercasing with Locale.ROOT makes matching ignore the device language; every keyword
        // below is already lowercase.
        val name = iconName.lowercase(Locale.ROOT)
        // Groups are tried in list order, and the first one with a keyword contained anywhere in
        // the name wins. So "nightrun" gives ACTIVITY, because ACTIVITY is checked before MOON,
        // and "thread" gives BOOK through "read". An empty name contains no keyword and falls to
        // LEAF.
        return listOf(
            Symbol.WATER to listOf("water", "drink", "cup"),
            Symbol.BOOK to listOf("book", "read", "study"),
            Symbol.ACTIVITY to listOf("run", "walk", "sport", "fitness", "exercise"),
            Symbol.MOON to listOf("sleep", "bed", "moon", "night"),
            Symbol.HEART to listOf("heart", "health", "favorite"),
            Symbol.STAR to listOf("star"),
        ).firstOrNull { (_, words) -> words.any(name::contains) }?.first ?: Symbol.LEAF
    }

    /**
     * Each call builds a new Path and a new Paint, so icons given to different views never share
     * alpha or filter state.
     */
    fun drawable(symbol: Symbol, color: Int): Drawable = OutlineDrawable(path(symbol), color)

    /**
     * The stroke width of 2 is in these grid units too, so the line thickens as the icon is scaled
     * up.
     */
    private fun path(symbol: Symbol) = Path().apply {
        when (symbol) {
            Symbol.BACK -> { moveTo(15f, 5f); lineTo(8f, 12f); lineTo(15f, 19f) }
            Symbol.CLOSE -> { moveTo(6f, 6f); lineTo(18f, 18f); moveTo(18f, 6f); lineTo(6f, 18f) }
            Symbol.UP -> { moveTo(6f, 15f); lineTo(12f, 9f); lineTo(18f, 15f) }
            Symbol.DOWN -> { moveTo(6f, 9f); lineTo(12f, 15f); lineTo(18f, 9f) }
            Symbol.LEAF -> {
                moveTo(5f, 19f); cubicTo(5f, 10f, 10f, 5f, 19f, 5f); cubicTo(19f, 14f, 14f, 19f, 5f, 19f)
                // The second moveTo starts an open vein from the base corner toward the middle,
                // drawn over the closed outline.
                moveTo(5f, 19f); lineTo(13f, 11f)
            }
            // A negative sweep from 180 passes 90, which is the bottom in Android's y-down angles.
            // So the arc runs from the oval's left point (6,15) through its bottom (12,21) to its
            // right point (18,15), and the last curve returns to the tip at (12,3).
            Symbol.WATER -> { moveTo(12f, 3f); cubicTo(7f, 10f, 6f, 13f, 6f, 15f); arcTo(RectF(6f, 9f, 18f, 21f), 180f, -180f); cubicTo(18f, 13f, 17f, 10f, 12f, 3f) }
            Symbol.BOOK -> { addRect(5f, 4f, 19f, 20f, Path.Direction.CW); moveTo(9f, 4f); lineTo(9f, 20f) }
            Symbol.ACTIVITY -> { moveTo(3f, 12f); lineTo(8f, 12f); lineTo(10f, 6f); lineTo(14f, 18f); lineTo(16f, 12f); lineTo(21f, 12f) }
            // On a non-empty path, arcTo first draws a line from (16,4) to the arc's start at
            // -60°, about (16,5.1). It then sweeps back over the top, left and bottom to about
            // (16,18.9), and the cubic cuts back to (16,4) as the inner edge.
            Symbol.MOON -> { moveTo(16f, 4f); arcTo(RectF(4f, 4f, 20f, 20f), -60f, -240f); cubicTo(14f, 18f, 9f, 10f, 16f, 4f) }
            Symbol.HEART -> { moveTo(12f, 20f); cubicTo(4f, 14f, 3f, 9f, 6f, 6f); cubicTo(8f, 4f, 11f, 5f, 12f, 8f); cubicTo(13f, 5f, 16f, 4f, 18f, 6f); cubicTo(21f, 9f, 20f, 14f, 12f, 20f) }
            Symbol.STAR -> {
                // Ten vertices, 36° apart, alternate between radius 9 and radius 4 from the top.
                // For example, i=0 gives (12,3.5) and i=1 gives about (14.35,9.26).
                for (i in 0 until 10) {
                    val radius = if (i % 2 == 0) 9f else 4f
                    val angle = Math.toRadians(-90.0 + i * 36.0)
                    val x = 12f + radius * Math.cos(angle).toFloat(); val y = 12.5f + radius * Math.sin(angle).toFloat()
                    if (i == 0) moveTo(x, y) else lineTo(x, y)
                }
                close()
            }
        }
    }

    /**
     * Reports no intrinsic size of its own, so it shows nothing until its host gives it non-empty
     * bounds.
     */
    private class OutlineDrawable(private val path: Path, color: Int) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 2f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; this.color = color
        }

        override fun draw(canvas: Canvas) {
            val box = bounds
            // Empty bounds would give a zero or negative scale, so drawing is skipped.
            if (box.isEmpty) return
            canvas.save()
            canvas.translate(box.left.toFloat(), box.top.toFloat())
            // The axes scale separately, so non-square bounds stretch the icon. At 48 x 48 px,
            // each grid unit is 2 px and the stroke is 4 px.
            canvas.scale(box.width() / 24f, box.height() / 24f)
            canvas.drawPath(path, paint)
            canvas.restore()
        }

        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
