/*
 * One timetable row for the wide widget; start and end are minutes since midnight.
 */
package com.nornelio.nornelio

data class TimetableWideItem(
    val day: String,
    val name: String,
    val start: Int,
    val end: Int,
    val room: String,
    val color: Int,
    val training: Boolean = false,
    val endKnown: Boolean = true,
    val lessonId: String = "",
    val isReplay: Boolean = false,
)
