// Replacement for the PaddleOCR Android library (not served by any registry): detection settings.
// The tesseract-backed engine reads only what maps onto tesseract; the rest is kept for callers.
package com.paddle.ocr

data class PaddleOCRConfig(
    val detLimitSideLen: Int = 960,
    val detLimitType: String = "max",
    val recRegionWidth: Int = 960,
    val detDbThresh: Float = 0.3f,
    val detBoxThresh: Float = 0.5f,
    val detUnclipRatio: Float = 1.6f,
    val clsThreshold: Float = 0.9f,
    val recBatchNum: Int = 1,
)
