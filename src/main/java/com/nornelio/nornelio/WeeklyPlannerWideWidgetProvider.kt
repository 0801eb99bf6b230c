package com.nornelio.nornelio

/**
 * Adds nothing to NornelioWidgetProvider. It only provides a separate provider class.
 */
class WeeklyPlannerWideWidgetProvider : NornelioWidgetProvider()
