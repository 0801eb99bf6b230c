/*
 * Loads an image file into a RemoteViews image view. It shows either that image or a fallback
 * view, and reports whether the image loaded.
 */
package com.nornelio.nornelio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.RemoteViews
import java.io.File

fun RemoteViews.applyHabitWidgetIcon(
    imageId: Int,
    path: String,
    fallbackId: Int? = null,
): Boolean {
    val bitmap = try {
        if (path.isBlank() || !File(path).isFile) {
            null
        } else {
            // The first decode reads only the image size. The sample size then doubles until both
            // sides fit within 192 pixels, so 1000×600 ends at 8, giving 125×75.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            val options = BitmapFactory.Options().apply {
                inSampleSize = 1
                while ((bounds.outWidth / inSampleSize) > 192 || (bounds.outHeight / inSampleSize) > 192) {
                    inSampleSize *= 2
                }
            }
            BitmapFactory.decodeFile(path, options)
        }
    } catch (_: Exception) {
        // An unreadable file is treated the same as a missing one.
        null
    }
    setImageViewBitmap(imageId, bitmap)
    setViewVisibility(imageId, if (bitmap == null) View.GONE else View.VISIBLE)
    // The fallback view is shown only when no bitmap was loaded.
    fallbackId?.let { setViewVisibility(it, if (bitmap == null) View.VISIBLE else View.GONE) }
    return bitmap != null
}
