package com.nornelio.nornelio

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyBitmap

/** Robolectric's screenshots are empty hardware buffers; this hands the service [screen] instead. */
@Implements(Bitmap::class)
class ScreenshotBitmapShadow : ShadowLegacyBitmap() {
    companion object {
        var screen: Bitmap? = null

        @JvmStatic
        @Implementation
        fun wrapHardwareBuffer(buffer: HardwareBuffer, colorSpace: ColorSpace?): Bitmap? = screen
    }
}
