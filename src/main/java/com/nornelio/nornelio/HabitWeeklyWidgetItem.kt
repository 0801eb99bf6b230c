/*
 * Pairs a habit's display data with its day cells for one widget row.
 */
package com.nornelio.nornelio

internal data class HabitWeeklyWidgetItem(
  val habitId: String,
  val name: String,
  val iconImagePath: String,
  val color: Int?,
  val cells: List<HabitWeeklyCell>,
)
