/*
 * One filtered schedule row: reminder id, title, time text, completion.
 */
package com.nornelio.nornelio

internal data class ScheduleWidgetItem(
  val reminderId: String,
  val title: String,
  val time: String,
  val completed: Boolean,
)
