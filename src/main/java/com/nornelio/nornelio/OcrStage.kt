/*
 * OcrStage has three module-internal values: idle, screenshot and recognition.
 */
package com.nornelio.nornelio

internal enum class OcrStage {
    idle,
    screenshot,
    recognition,
}
