// Replacement for the PaddleOCR Android library (not served by any registry): engine settings.
package com.paddle.ocr

/** Thread count handed to the recognizer. */
data class EngineConfig(val numThreads: Int = 1)
