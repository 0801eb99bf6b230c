/*
 * Holds the display data for one widget row, built by habitQuickWidgetItems.
 */
package com.nornelio.nornelio

internal data class HabitQuickWidgetItem(
	val habitId: String,
	val name: String,
	val iconImagePath: String,
	val progress: String,
	val completed: Boolean,
	val countBased: Boolean,
)
