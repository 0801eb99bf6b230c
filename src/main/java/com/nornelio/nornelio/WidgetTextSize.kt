/*
 * Base text size of one view: its id, complex unit and value.
 */
package com.nornelio.nornelio

internal data class WidgetTextSize(val id: Int, val unit: Int, val size: Float)
