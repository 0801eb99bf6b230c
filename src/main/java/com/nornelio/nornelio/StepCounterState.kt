/*
 * One day's step-tracking snapshot; baselineCreated is true only when a new date reset it.
 */
package com.nornelio.nornelio

internal data class StepCounterState(
    val date: String,
    val anchor: Long,
    val baseSteps: Long,
    val lastReading: Long,
    val todaySteps: Long,
    val baselineCreated: Boolean,
)
