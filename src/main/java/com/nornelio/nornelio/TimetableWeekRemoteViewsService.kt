/*
 * Lays out lessons for the week widget and computes where the shown week begins. The service hands
 * each widget's intent to a fresh TimetableWeekFactory.
 */
package com.nornelio.nornelio

import android.content.Intent
import android.widget.RemoteViewsService
import java.util.Calendar

/**
 * Transposes the lessons. If Monday has two lessons and Tuesday one, row 0 is [Mon1, Tue1, null…]
 * and row 1 is [Mon2, null…]. Lessons whose day matches no date are dropped.
 */
internal fun timetableWeekRows(
    days: List<String>,
    lessons: List<TimetableWidgetLesson>,
): List<List<TimetableWidgetLesson?>> {
    val byDay = days.map { day ->
        lessons.filter { it.day == day }.sortedBy { it.start }
    }
    return (0 until (byDay.maxOfOrNull { it.size } ?: 0)).map { row ->
        byDay.map { it.getOrNull(row) }
    }
}

// Moves back to the latest configured first weekday (1 = Monday … 7 = Sunday).
internal fun timetableWidgetWeekStart(
    now: Calendar,
    firstDay: Int,
) = (now.clone() as Calendar).let { date ->
    date.add(
        Calendar.DATE,
        -(((date[Calendar.DAY_OF_WEEK] + 5) % 7 + 1 -
            firstDay.coerceIn(1, 7) + 7) % 7),
    )
    // Wednesday (DAY_OF_WEEK 4) maps to 3, so with firstDay 1 the date moves back 2 days. The time
    // of day is unchanged.
    date
}

/** Serves the list rows of the widget below API 31. */
class TimetableWeekRemoteViewsService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        TimetableWeekFactory(applicationContext, intent)
}
