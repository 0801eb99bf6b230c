/*
 * Turns a cumulative step-sensor reading plus the values stored from the previous result into the
 * next StepCounterState for the given date.
 */
package com.nornelio.nornelio

internal object StepCounterAccumulator {
    fun update(
        date: String,
        reading: Long,
        storedDate: String?,
        storedAnchor: Long,
        storedBaseSteps: Long,
        storedLastReading: Long,
        storedTodaySteps: Long,
    ): StepCounterState {
        // Negative readings are clamped to zero before any comparison.
        val safeReading = reading.coerceAtLeast(0L)
        // A different or missing stored date starts a fresh baseline at the current reading with
        // zero steps.
        if (storedDate != date) {
            return StepCounterState(
                date = date,
                anchor = safeReading,
                baseSteps = 0L,
                lastReading = safeReading,
                todaySteps = 0L,
                baselineCreated = true,
            )
        }

        // A counter reading below the last one means the sensor was reset: re-anchor and keep today's steps so far.
        val rebooted = safeReading < storedLastReading
        // Example: anchor 1000, base 0, last 1500, today 500; reading 200 gives anchor 200, base
        // 500, today 500, and a later 300 gives 600.
        val anchor = if (rebooted) safeReading else storedAnchor
        val baseSteps = if (rebooted) storedTodaySteps.coerceAtLeast(0L) else storedBaseSteps
        val todaySteps = (baseSteps + safeReading - anchor).coerceAtLeast(0L)

        return StepCounterState(
            date = date,
            anchor = anchor,
            baseSteps = baseSteps,
            lastReading = safeReading,
            todaySteps = todaySteps,
            baselineCreated = false,
        )
    }
}
