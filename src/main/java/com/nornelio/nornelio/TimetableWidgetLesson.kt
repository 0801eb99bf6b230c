/*
 * A timetable lesson for widgets, holding both a numeric start and a time string.
 */
package com.nornelio.nornelio

data class TimetableWidgetLesson(
    val day: String,
    val name: String,
    val start: Int,
    val time: String,
    val room: String,
    val color: Int,
)
