/*
 * Crops a bitmap by fractional bounds, rotates it and writes it as a PNG, optionally drawn over an
 * outline that follows its opaque pixels. render turns the fractions into a pixel crop, builds the
 * rotated crop and then writes it directly or onto a padded canvas. On that canvas the outline
 * goes down first and the sticker last. Solid rings, shadows and glows stamp tinted or blurred
 * silhouettes of the crop. Dashed and dotted outlines stroke a path traced from a downscaled alpha
 * grid. Bitmaps created along the way are recycled in finally blocks.
 */
package com.nornelio.nornelio

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

internal object PhotoStickerRenderer {
    fun render(
        source: Bitmap,
        output: String,
        cropLeft: Float,
        cropTop: Float,
        cropRight: Float,
        cropBottom: Float,
        outlineStyle: String,
        outlineColor: Int,
        outlineWidth: Float,
        rotationDegrees: Float = 0f,
    ) {
        // Fractions are clamped to 0..1 and left/top to at most width-1/height-1, so at least one
        // column and row stay; e.g. width 1000, cropLeft 0.25 gives 250.
        val left = (source.width * cropLeft.coerceIn(0f, 1f)).roundToInt().coerceIn(0, source.width - 1)
        val top = (source.height * cropTop.coerceIn(0f, 1f)).roundToInt().coerceIn(0, source.height - 1)
        // Right is floored at left's fraction and then at left+1, so the crop is never empty; e.g.
        // left 250 with cropRight 0.1 gives 250, coerced to 251.
        val right = (source.width * cropRight.coerceIn(left.toFloat() / source.width, 1f)).roundToInt()
            .coerceIn(left + 1, source.width)
        val bottom = (source.height * cropBottom.coerceIn(top.toFloat() / source.height, 1f)).roundToInt()
            .coerceIn(top + 1, source.height)
        // Non-finite rotations fall back to no rotation
        val angle = if (abs(rotationDegrees) <= Float.MAX_VALUE) rotationDegrees % 360f else 0f
        // The matrix rotates the cropped region; with an untouched full crop and zero angle
        // createBitmap may hand back source itself, which the final cleanup checks for.
        val cropped = Bitmap.createBitmap(source, left, top, right - left, bottom - top, Matrix().apply {
            postRotate(angle)
        }, true)
        try {
            // Matching ignores case; any style not named in the when below gets the solid ring.
            val style = outlineStyle.lowercase()
            if (style == "none") {
                cropped.writePng(output)
                return
            }

            // Stroke is 1.2% of the longer side times the clamped width factor, at least 2 px;
            // e.g. 500 px and outlineWidth 1 gives 6.
            val stroke = max(2, (max(cropped.width, cropped.height) * 0.012f * outlineWidth.coerceIn(0.25f, 3.5f)).roundToInt())
            // Blurred styles spread further, so they reserve twice the margin; e.g. stroke 6 gives
            // 24 instead of 12.
            val influence = if (style == "shadow" || style == "glow") stroke * 4 else stroke * 2
            // The margin applies on every side, so the canvas grows by 2 × influence in each
            // dimension.
            val padding = influence * 2
            val padded = Bitmap.createBitmap(cropped.width + padding, cropped.height + padding, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(padded)
                val x = influence.toFloat()
                val y = influence.toFloat()
                when (style) {
                    "dashed", "dotted" -> drawPattern(canvas, cropped, x, y, stroke.toFloat(), outlineColor, style)
                    "shadow" -> drawSilhouette(
                        canvas,
                        cropped,
                        x + stroke * 0.8f,
                        y + stroke * 0.9f,
                        outlineColor.withAlpha(0.55f),
                        blurRadius = stroke.toFloat(),
                    )
                    "glow" -> drawSilhouette(
                        canvas,
                        cropped,
                        x,
                        y,
                        outlineColor.withAlpha(0.7f),
                        blurRadius = stroke * 1.5f,
                    )
                    else -> drawRing(canvas, cropped, x, y, stroke.toFloat(), outlineColor)
                }
                // Drawing the sticker last covers the inner half of the outline.
                canvas.drawBitmap(cropped, x, y, null)
                padded.writePng(output)
            } finally {
                if (!padded.isRecycled) {
                    padded.recycle()
                }
            }
        } finally {
            if (cropped != source && !cropped.isRecycled) {
                cropped.recycle()
            }
        }
    }

    /**
     * require throws if compress reports failure; use closes the stream either way.
     */
    private fun Bitmap.writePng(output: String) {
        FileOutputStream(File(output)).use { stream ->
            require(compress(Bitmap.CompressFormat.PNG, 100, stream))
        }
    }

    /**
     * Stamps 24 tinted copies shifted by radius at 15° steps; their union forms a band about
     * radius wide around the shape.
     */
    private fun drawRing(canvas: Canvas, bitmap: Bitmap, x: Float, y: Float, radius: Float, color: Int) {
        repeat(24) { index ->
            val angle = index * Math.PI * 2 / 24
            drawSilhouette(
                canvas,
                bitmap,
                x + cos(angle).toFloat() * radius,
                y + sin(angle).toFloat() * radius,
                color,
            )
        }
    }

    /**
     * Scales only the existing alpha; e.g. alpha 255 × 0.55 rounds to 140, and the colour channels
     * are kept.
     */
    private fun Int.withAlpha(fraction: Float): Int = Color.argb(
        (Color.alpha(this) * fraction).roundToInt(),
        Color.red(this),
        Color.green(this),
        Color.blue(this),
    )

    private fun drawSilhouette(
        canvas: Canvas,
        bitmap: Bitmap,
        x: Float,
        y: Float,
        color: Int,
        blurRadius: Float = 0f,
    ) {
        // extractAlpha with a blur returns a widened mask plus a negative offset; drawing an
        // alpha-only bitmap takes its colour from the paint.
        if (blurRadius > 0f) {
            val offset = IntArray(2)
            val alpha = bitmap.extractAlpha(
                Paint().apply { maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL) },
                offset,
            )
            try {
                canvas.drawBitmap(alpha, x + offset[0], y + offset[1], Paint().apply {
                    this.color = color
                })
            } finally {
                alpha.recycle()
            }
            return
        }
        // SRC_IN keeps each pixel's alpha but replaces its colour, giving a flat silhouette.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
        canvas.drawBitmap(bitmap, x, y, paint)
    }

    private fun drawPattern(
        canvas: Canvas,
        bitmap: Bitmap,
        x: Float,
        y: Float,
        radius: Float,
        color: Int,
        style: String,
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            this.style = Paint.Style.STROKE
            // The stroke is centred on the contour, so doubling radius leaves radius outside the
            // edge.
            strokeWidth = radius * 2f
            strokeJoin = Paint.Join.ROUND
            strokeCap = if (style == "dotted") Paint.Cap.ROUND else Paint.Cap.BUTT
            pathEffect = if (style == "dotted") {
                // Near-zero dashes with round caps become dots one stroke wide, 3 × radius apart;
                // dashed uses 3r on and 2r off.
                DashPathEffect(floatArrayOf(0.01f, radius * 3f), 0f)
            } else {
                DashPathEffect(floatArrayOf(radius * 3f, radius * 2f), 0f)
            }
        }
        canvas.save()
        // Contour coordinates are crop pixels, so they are shifted into the padded canvas.
        canvas.translate(x, y)
        canvas.drawPath(contour(bitmap), paint)
        canvas.restore()
    }

    private fun contour(source: Bitmap): Path {
        // Limits the longer side to 640 without upscaling; e.g. 1280×960 becomes 640×480.
        val scale = min(1f, 640f / max(source.width, source.height))
        val width = max(1, (source.width * scale).roundToInt())
        val height = max(1, (source.height * scale).roundToInt())
        val scaled = Bitmap.createScaledBitmap(source, width, height, false)
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        // createScaledBitmap may return source unchanged, which must not be recycled here.
        if (scaled != source) scaled.recycle()

        fun filled(x: Int, y: Int): Boolean {
            // Out-of-range cells count as empty so the image border closes the outline; alpha
            // above 32 counts as filled.
            return x in 0 until width && y in 0 until height && Color.alpha(pixels[y * width + x]) > 32
        }

        // Grid corners are encoded as y * stride + x
        val stride = width + 1
        // Directed unit edges between grid corners for every filled cell side facing an empty
        // cell, oriented top →, right ↓, bottom ←, left ↑, so they chain into closed loops.
        val edges = mutableMapOf<Int, MutableList<Int>>()
        fun add(fromX: Int, fromY: Int, toX: Int, toY: Int) {
            val from = fromY * stride + fromX
            edges.getOrPut(from) { mutableListOf() }.add(toY * stride + toX)
        }
        for (y in 0 until height) for (x in 0 until width) {
            if (!filled(x, y)) continue
            if (!filled(x, y - 1)) add(x, y, x + 1, y)
            if (!filled(x + 1, y)) add(x + 1, y, x + 1, y + 1)
            if (!filled(x, y + 1)) add(x + 1, y + 1, x, y + 1)
            if (!filled(x - 1, y)) add(x, y + 1, x, y)
        }

        val result = Path()
        // Each pass starts at any remaining corner and follows and removes edges until it returns
        // to the start or finds no outgoing edge.
        while (edges.isNotEmpty()) {
            val start = edges.keys.first()
            result.moveTo((start % stride).toFloat(), (start / stride).toFloat())
            var current = start
            while (true) {
                val candidates = edges[current] ?: break
                // Corners shared by diagonal cells hold two out-edges, so a list is kept and
                // popped.
                val next = candidates.removeAt(candidates.lastIndex)
                if (candidates.isEmpty()) edges.remove(current)
                result.lineTo((next % stride).toFloat(), (next / stride).toFloat())
                current = next
                if (current == start) break
            }
            result.close()
        }
        // Maps grid units back to the crop's pixel size.
        val inverse = Matrix().apply { setScale(source.width.toFloat() / width, source.height.toFloat() / height) }
        result.transform(inverse)
        return result
    }

}
