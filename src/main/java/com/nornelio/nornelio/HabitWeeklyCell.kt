/*
 * Holds one day's check-in state for a habit, shown as one widget cell.
 */
package com.nornelio.nornelio

internal data class HabitWeeklyCell(
  val dateKey: String,
  val valueText: String,
  val done: Boolean,
  val scheduled: Boolean,
  val enabled: Boolean,
  val quantitative: Boolean,
  val target: Double,
  val value: Double,
)
