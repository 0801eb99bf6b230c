/*
 * Prepares pixels for a model and post-processes its masks. shadowGamma picks the exponent that
 * tensor applies before mean/std normalization, normalize rescales raw output to 0..1 or rejects
 * it, and merge grows a mask with shadow regions. Pixels are packed ints with red, green and blue
 * in the low three bytes. Masks are row-major float arrays in which values above 0.5 count as
 * foreground.
 */
package com.nornelio.nornelio

import kotlin.math.pow

/**
 * Pixel helpers for the photo sticker mask: input tensor preparation,
 * model output normalization and merging of a shadow mask into the original mask.
 */
object PhotoStickerMask {

    /**
     * Picks a gamma for the input tensor from the luminance distribution of [rgb]:
     * 1 for ordinary images, 0.25 for dark images with some highlights,
     * 0.125 when a large part of the image is very dark.
     */
    fun shadowGamma(rgb: IntArray): Float {
        // The peak is the largest channel byte over all pixels, floored at 1 to avoid dividing by
        // zero; an empty array makes maxOf throw NoSuchElementException.
        val peak = rgb.maxOf { maxOf(it shr 16 and 0xff, maxOf(it shr 8 and 0xff, it and 0xff)) }
            .coerceAtLeast(1).toFloat()
        var dark = 0
        var bright = 0
        var deep = 0
        for (pixel in rgb) {
            val luma = ((pixel shr 16 and 0xff) * 0.2126f + (pixel shr 8 and 0xff) * 0.7152f +
                (pixel and 0xff) * 0.0722f) / peak
            if (luma < 0.25f) dark++
            if (luma < 0.1f) deep++
            if (luma > 0.65f) bright++
        }
        // With 100 pixels, 40 below 0.25, 20 below 0.1 and 6 above 0.65 pass this check (40 ≥ 35,
        // 6 ≥ 5), and since 20 < 35 the result is 0.25.
        if (dark < rgb.size * 0.35f || bright < rgb.size * 0.05f) return 1f
        return if (deep >= rgb.size * 0.35f) 0.125f else 0.25f
    }

    /**
     * Builds a planar (R, G, B) float tensor from [rgb]. Channel values are scaled by the
     * brightest channel value, raised to [gamma] and normalized with per-channel mean/std.
     */
    fun tensor(rgb: IntArray, gamma: Float = 1f): FloatArray {
        val peak = rgb.maxOf { maxOf(it shr 16 and 0xff, maxOf(it shr 8 and 0xff, it and 0xff)) }
            .coerceAtLeast(1).toFloat()
        val lut = FloatArray(256)
        for (level in 0 until 256) {
            // The lookup table saves a pow call per pixel: with peak 200 and gamma 0.25, level 100
            // maps to 0.5^0.25 ≈ 0.841.
            lut[level] = (level / peak).pow(gamma)
        }
        val out = FloatArray(rgb.size * 3)
        for (i in rgb.indices) {
            val pixel = rgb[i]
            // The planes follow one another (all red, then green, then blue); a red value of 0.841
            // becomes (0.841 − 0.485) / 0.229 ≈ 1.55.
            out[i] = (lut[pixel shr 16 and 0xff] - 0.485f) / 0.229f
            out[rgb.size + i] = (lut[pixel shr 8 and 0xff] - 0.456f) / 0.224f
            out[rgb.size * 2 + i] = (lut[pixel and 0xff] - 0.406f) / 0.225f
        }
        return out
    }

    /**
     * Min-max normalizes the model output, or returns null when it contains non-finite
     * values, has no confident foreground or too few foreground pixels.
     */
    fun normalize(raw: FloatArray): FloatArray? {
        for (value in raw) {
            if (!value.isFinite()) return null
        }
        // An empty array returns null here, so the non-null assertion on max cannot fail.
        val min = raw.minOrNull() ?: return null
        val max = raw.maxOrNull()!!
        if (max <= 0.5f) return null
        val range = max - min
        if (range <= 0.1f) return null
        if (raw.count { it > 0.5f } < 100) return null
        // Example: min −2 and max 3 give range 5, so 0.5 maps to 0.5 and 3 maps to 1.
        return FloatArray(raw.size) { (raw[it] - min) / range }
    }

    /**
     * Adds the [shadow] mask to [original] where connected shadow regions overlap the
     * original mask enough. Returns [original] itself when the masks barely overlap.
     */
    fun merge(original: FloatArray, shadow: FloatArray, width: Int): FloatArray {
        require(original.size == shadow.size && width > 0 && original.size % width == 0)
        val height = original.size / width
        val originalCount = original.count { it > 0.5f }
        val shadowCount = shadow.count { it > 0.5f }
        val overlap = original.indices.count { original[it] > 0.5f && shadow[it] > 0.5f }
        // The early return hands back the same array instance, not a copy, when fewer than 100
        // pixels overlap or the overlap is under half the smaller mask.
        if (overlap < 100 || overlap < minOf(originalCount, shadowCount) * 0.5f) return original

        val visited = BooleanArray(original.size)
        val keep = BooleanArray(original.size)
        // visited is set before a pixel is enqueued, so each pixel enters at most once and the
        // queue cannot overflow; regions use a looser 0.1 threshold than the 0.5 used for overlap.
        val queue = IntArray(original.size)
        // Flood-fill each 8-connected shadow region and keep those with enough overlap.
        for (start in shadow.indices) {
            if (visited[start] || shadow[start] <= 0.1f) continue
            queue[0] = start
            visited[start] = true
            var head = 0
            var tail = 1
            var regionOverlap = 0
            while (head < tail) {
                val index = queue[head]
                head++
                if (original[index] > 0.5f && shadow[index] > 0.5f) regionOverlap++
                val x = index % width
                val y = index / width
                for (ny in maxOf(0, y - 1)..minOf(height - 1, y + 1)) {
                    for (nx in maxOf(0, x - 1)..minOf(width - 1, x + 1)) {
                        val neighbor = ny * width + nx
                        if (!visited[neighbor] && shadow[neighbor] > 0.1f) {
                            visited[neighbor] = true
                            queue[tail] = neighbor
                            tail++
                        }
                    }
                }
            }
            if (regionOverlap >= 100) {
                // The queue restarts at index 0 for each region, so entries 0 until tail are
                // exactly this region's pixels.
                for (k in 0 until tail) keep[queue[k]] = true
            }
        }

        val result = original.copyOf()
        // Spread kept shadow pixels into a 5x5 neighbourhood.
        for (i in 0 until original.size) {
            if (!keep[i]) continue
            val x = i % width
            val y = i / width
            for (ny in maxOf(0, y - 2)..minOf(height - 1, y + 2)) {
                for (nx in maxOf(0, x - 2)..minOf(width - 1, x + 2)) {
                    val index = ny * width + nx
                    // Taking the maximum never lowers original values, and neighbours of kept
                    // pixels take shadow values even when they lie outside the region.
                    result[index] = maxOf(result[index], shadow[index])
                }
            }
        }
        return result
    }
}
