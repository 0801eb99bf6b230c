/*
 * Replaces Bitmap.wrapHardwareBuffer so every call returns whatever bitmap a test has put in the
 * static screen field, ignoring the buffer and colour space. Other Bitmap methods still run
 * natively.
 */
package com.nornelio.nornelio

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNativeBitmap

/** Robolectric's screenshots are empty hardware buffers; this hands the service [screen] instead. */
@Implements(Bitmap::class, callNativeMethodsByDefault = true)
class ScreenshotBitmapShadow : ShadowNativeBitmap() {
    companion object {
        var screen: Bitmap? = null

        @JvmStatic
        @Implementation
        fun wrapHardwareBuffer(buffer: HardwareBuffer, colorSpace: ColorSpace?): Bitmap? = screen
    }
}
