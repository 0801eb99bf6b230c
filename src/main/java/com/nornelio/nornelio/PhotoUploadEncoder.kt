/*
 * Prepares a photo for upload and returns the bytes to send. It first reads only the image header.
 * Images already marked by the app that fit the limits are returned unchanged, and unsupported or
 * animated PNG sources return null. Other images are decoded into an upright, downscaled bitmap
 * and re-encoded as lossy WebP, lowering the quality until the result fits targetBytes, and
 * selected EXIF tags are copied back through a temp file. photoSize and isLong decide the target
 * dimensions on both decode paths, and the bitmap is recycled when encoding ends.
 */
package com.nornelio.nornelio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Holds no mutable state; each call works only on its arguments.
 */
internal object PhotoUploadEncoder {
    // 重新编码后需要从原图复制回去的 EXIF 标签。
    private val metadataTags = listOf(
        "DateTime", "DateTimeOriginal", "DateTimeDigitized",
        "SubSecTime", "SubSecTimeOriginal", "SubSecTimeDigitized",
        "OffsetTime", "OffsetTimeOriginal", "OffsetTimeDigitized",
        "GPSLatitude", "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef",
        "GPSAltitude", "GPSAltitudeRef", "GPSDateStamp", "GPSTimeStamp",
        "Make", "Model", "LensModel", "ExposureTime", "FNumber",
        "PhotographicSensitivity", "FocalLength", "Artist", "Copyright",
        "ImageDescription",
    )

    /**
     * Returns the input unchanged when it already meets the app's rules, and null when it is not a
     * supported still image. Otherwise it returns re-encoded WebP, and it throws
     * IllegalArgumentException if that still exceeds maxBytes.
     */
    @Throws(IOException::class)
    fun prepare(
        bytes: ByteArray,
        name: String,
        cache: File,
        maxDimension: Int,
        targetBytes: Int,
        maxBytes: Int,
    ): ByteArray? {
        // A bounds-only decode reads the size and MIME type without allocating pixels; an
        // unreadable input leaves the width and height non-positive.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val sourceType = bounds.outMimeType
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Worked example: a 4000x3000 source with maxDimension 2048 gives a scale of 0.512, so the
        // target is 2048x1536.
        val bitmapTarget = photoSize(bounds.outWidth, bounds.outHeight, maxDimension)
        // A v2 file passes through only if no resize would happen and it already fits maxBytes.
        val v2Compatible = sourceType == "image/webp" &&
            name.endsWith(".nornelio-image.v2.webp") &&
            bitmapTarget == bounds.outWidth to bounds.outHeight &&
            bytes.size <= maxBytes
        // Older marked files pass through on size alone, whatever their MIME type: the longest
        // side must be at most 1280 and the file at most 160 KiB.
        val legacyCompatible = name.contains(".nornelio-image.") &&
            !name.contains(".nornelio-image.v2.") &&
            maxOf(bounds.outWidth, bounds.outHeight) <= 1_280 &&
            bytes.size <= 160 * 1024
        if (v2Compatible || legacyCompatible) return bytes
        // WebP that did not qualify above, and any other type, is refused here.
        if (sourceType !in setOf("image/jpeg", "image/png", "image/heif", "image/heic", "image/avif")) {
            return null
        }
        if (sourceType == "image/png" && hasPngAnimation(bytes)) return null

        // If EXIF fails to parse, this is null, so no tags are copied and the legacy path applies
        // no rotation.
        val exif = runCatching { ExifInterface(ByteArrayInputStream(bytes)) }.getOrNull()
        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                // The size is recomputed from the decoder's reported size, which is not always the
                // raw header size read above.
                val target = photoSize(info.size.width, info.size.height, maxDimension)
                decoder.setTargetSize(target.first, target.second)
            }
        } else {
            decodeLegacy(bytes, bounds, bitmapTarget, exif)
        }
        try {
            // PNG sources and long images get one attempt at 90. Other images try 90, 88 and 85
            // and stop at the first result within targetBytes; if none fits, the quality 85 output
            // is kept.
            val qualities = if (
                sourceType == "image/png" ||
                isLong(bitmap.width, bitmap.height)
            ) listOf(90) else listOf(90, 88, 85)
            val webpFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Bitmap.CompressFormat.WEBP_LOSSY
            } else {
                @Suppress("DEPRECATION")
                Bitmap.CompressFormat.WEBP
            }
            var output = ByteArray(0)
            for (quality in qualities) {
                // A failed compress throws IllegalStateException from check, so an empty array is
                // never sent.
                output = ByteArrayOutputStream().use { stream ->
                    check(bitmap.compress(webpFormat, quality, stream)) { "无法压缩照片" }
                    stream.toByteArray()
                }
                if (output.size <= targetBytes) break
            }
            // Only tags that are present in the source are kept, so an image without EXIF skips
            // the temp-file step.
            val values = exif?.let { source ->
                metadataTags.mapNotNull { tag ->
                    source.getAttribute(tag)?.let { tag to it }
                }
            }.orEmpty()
            if (values.isNotEmpty()) {
                // ExifInterface saves attributes to a file, so the encoded bytes make a round trip
                // through the cache directory, and the temp file is deleted even on failure.
                val temp = File.createTempFile("nornelio-photo-exif-", ".webp", cache)
                try {
                    temp.writeBytes(output)
                    val target = ExifInterface(temp)
                    values.forEach { (tag, value) -> target.setAttribute(tag, value) }
                    // 输出像素已按旋转/镜像摆正，避免下游再次旋转。
                    target.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
                    // The size tags describe the encoded bitmap, not the original.
                    target.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, bitmap.width.toString())
                    target.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, bitmap.height.toString())
                    target.saveAttributes()
                    output = temp.readBytes()
                } finally {
                    temp.delete()
                }
            }
            // The size check runs after EXIF is added, so the metadata counts toward maxBytes.
            require(output.size <= maxBytes) { "图片压缩后仍超过 16 MiB，请分段添加超长图片" }
            return output
        } finally {
            // Recycled on every exit, including exceptions thrown by compress, EXIF writing or
            // require.
            bitmap.recycle()
        }
    }

    /**
     * Decodes with power-of-two subsampling, scales exactly to target, then applies the EXIF flip
     * and rotation. Any intermediate bitmap is recycled as soon as it is replaced.
     */
    private fun decodeLegacy(
        bytes: ByteArray,
        bounds: BitmapFactory.Options,
        target: Pair<Int, Int>,
        exif: ExifInterface?,
    ): Bitmap {
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inSampleSize = 1
            // Doubles the sample size while halving still keeps both sides at or above the target.
            // Example: 4000x3000 to 1000x750 gives 2, then 4 (1000x750 still fits), then stops
            // because 8 would give 500.
            while (
                bounds.outWidth / (inSampleSize * 2) >= target.first &&
                bounds.outHeight / (inSampleSize * 2) >= target.second
            ) {
                inSampleSize *= 2
            }
        }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw IllegalArgumentException("无法读取所选照片")
        var bitmap = decoded
        try {
            val scaled = Bitmap.createScaledBitmap(bitmap, target.first, target.second, true)
            // createScaledBitmap can return the same instance when the size already matches, so
            // the source is recycled only when a new bitmap was made.
            if (scaled !== bitmap) bitmap.recycle()
            bitmap = scaled
            val matrix = Matrix()
            val rotation = exif?.rotationDegrees ?: 0
            // The flip is applied before the rotation because postScale precedes postRotate.
            if (exif?.isFlipped == true) matrix.postScale(-1f, 1f)
            if (rotation != 0) matrix.postRotate(rotation.toFloat())
            if (!matrix.isIdentity) {
                val oriented = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true,
                )
                if (oriented !== bitmap) bitmap.recycle()
                bitmap = oriented
            }
            return bitmap
        } catch (error: Exception) {
            bitmap.recycle()
            throw error
        }
    }

    // 普通图片按最长边缩放；超长图片限制短边、最长边与总像素。
    internal fun photoSize(width: Int, height: Int, maxDimension: Int): Pair<Int, Int> {
        // Normal images fit their longest side to maxDimension and are never upscaled. Example:
        // 3000x2000 with 1920 gives 0.64, so 1920x1280.
        if (!isLong(width, height)) {
            val scale = minOf(1.0, maxDimension.toDouble() / maxOf(width, height))
            return max(1, (width * scale).roundToInt()) to
                max(1, (height * scale).roundToInt())
        }
        // The smallest of the limits wins. Example: 2000x20000 gives 0.72, 0.819 and about 0.632,
        // so the result is 1264x12649.
        val scale = minOf(
            1.0,
            1_440.0 / minOf(width, height),
            16_383.0 / maxOf(width, height),
            sqrt(16_000_000.0 / (width.toDouble() * height.toDouble())),
        )
        // Truncation, unlike the rounding above, keeps the pixel product at or below the
        // 16,000,000 cap.
        return max(1, (width * scale).toInt()) to max(1, (height * scale).toInt())
    }

    /**
     * Aspect ratio 2.5 or more counts as long, so 1000x2500 qualifies.
     */
    private fun isLong(width: Int, height: Int): Boolean =
        maxOf(width, height).toDouble() / minOf(width, height) >= 2.5

    /**
     * Walks the PNG chunks after the 8-byte signature. Each chunk has a 4-byte big-endian length,
     * a 4-byte type, its data and a 4-byte CRC, hence the extra 12 bytes.
     */
    private fun hasPngAnimation(bytes: ByteArray): Boolean {
        var offset = 8
        while (offset + 12 <= bytes.size) {
            val length = ByteBuffer.wrap(bytes, offset, 4).int
            // A negative length or one that runs past the end stops the scan, which then reports
            // no animation.
            if (length < 0 || length > bytes.size - offset - 12) break
            val type = String(bytes, offset + 4, 4, Charsets.US_ASCII)
            if (type == "acTL") return true
            // Reaching IDAT without finding acTL ends the search.
            if (type == "IDAT") return false
            offset += length + 12
        }
        return false
    }
}
