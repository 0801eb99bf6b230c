/*
 * Holds one counter card's display data: title, target date, time breakdown, total seconds,
 * direction, running state, style, category, accent colour and optional image.
 */
package com.nornelio.nornelio

data class CounterWidgetCard(
    val id: String,
    val style: String,
    val title: String,
    val targetDate: String,
    val value: Int,
    val months: Int,
    val calendarDays: Int,
    val hours: Int,
    val minutes: Int,
    val seconds: Int,
    val totalSeconds: Long,
    val countDown: Boolean,
    val running: Boolean,
    val type: String?,
    val category: String,
    val accent: Int,
    val imagePath: String?,
)
