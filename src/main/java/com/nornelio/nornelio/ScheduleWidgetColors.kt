/*
 * Five resolved ARGB colors used to draw a schedule widget.
 */
package com.nornelio.nornelio

internal data class ScheduleWidgetColors(
  val surface: Int,
  val panel: Int,
  val ink: Int,
  val muted: Int,
  val accent: Int,
)
