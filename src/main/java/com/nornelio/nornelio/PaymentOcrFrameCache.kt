package com.nornelio.nornelio

import android.graphics.Bitmap
import java.nio.Buffer
import java.nio.ByteBuffer
import java.security.MessageDigest

class PaymentOcrFrameCache {
    private var captured: Frame? = null
    private var nonPayment: Frame? = null
    private var verifiedAt = 0L

    fun shouldSkip(
        packageName: String,
        captureId: String,
        bitmap: Bitmap,
        now: Long,
        allowReuse: Boolean
    ): Boolean {
        // Clearing here also voids any mark still pending for an earlier capture.
        if (!allowReuse) {
            clear()
            return false
        }
        val frame = Frame(packageName, captureId, digest(bitmap))
        synchronized(this) {
            captured = frame
            // Skip only for the same package and pixels as the last frame marked non-payment,
            // within 30 s of marking; a clock that went backwards never skips.
            val skip = nonPayment?.packageName == packageName && now - verifiedAt in 0L until 30_000L &&
                nonPayment?.digest?.contentEquals(frame.digest) == true
            // Any changed frame drops the mark, so it must be verified again.
            if (!skip) nonPayment = null
            return skip
        }
    }

    @Synchronized
    fun markNonPayment(captureId: String, now: Long) {
        // Only the latest capture can be marked; a stale captureId is ignored.
        val frame = captured?.takeIf { it.captureId == captureId } ?: return
        nonPayment = frame
        verifiedAt = now
    }

    @Synchronized
    fun clear() {
        captured = null
        nonPayment = null
        verifiedAt = 0L
    }

    // Hashes the bitmap size and all of its pixels, read in bands of up to 32 rows.
    private fun digest(bitmap: Bitmap): ByteArray {
        val hash = MessageDigest.getInstance("SHA-256")
        // Size is hashed first so equal pixel runs of different shape differ.
        hash.update(ByteBuffer.allocate(8).putInt(bitmap.width).putInt(bitmap.height).array())
        val band = minOf(32, bitmap.height)
        val size = bitmap.width * band
        val pixels = IntArray(size)
        val bytes = ByteBuffer.allocate(size * 4)
        val ints = bytes.asIntBuffer()
        for (y in 0 until bitmap.height step band) {
            val rows = minOf(band, bitmap.height - y)
            val count = bitmap.width * rows
            bitmap.getPixels(pixels, 0, bitmap.width, 0, y, bitmap.width, rows)
            (ints as Buffer).clear()
            ints.put(pixels, 0, count)
            // The last band may be shorter, so only its count*4 bytes are hashed.
            hash.update(bytes.array(), 0, count * 4)
        }
        return hash.digest()
    }

    private data class Frame(val packageName: String, val captureId: String, val digest: ByteArray)
}
