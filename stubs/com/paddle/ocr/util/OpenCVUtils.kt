// Replacement for the PaddleOCR Android library (not served by any registry): the image library
// loader. The tesseract-backed engine needs no native image library, so there is nothing to load.
package com.paddle.ocr.util

import android.content.Context

object OpenCVUtils {
    fun init(context: Context): Boolean = true
}
