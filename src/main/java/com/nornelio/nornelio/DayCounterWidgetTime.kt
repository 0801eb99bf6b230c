package com.nornelio.nornelio

/**
 * Only daysValue is required. Every other field defaults to zero or false.
 */
internal data class DayCounterWidgetTime(
    val daysValue: Int,
    val months: Int = 0,
    val calendarDays: Int = 0,
    val hours: Int = 0,
    val minutes: Int = 0,
    val seconds: Int = 0,
    val totalSeconds: Long = 0,
    val countDown: Boolean = false,
    val running: Boolean = false,
)
