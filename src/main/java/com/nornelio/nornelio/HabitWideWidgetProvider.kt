package com.nornelio.nornelio

/**
 * All behaviour comes from NornelioWidgetProvider.
 */
class HabitWideWidgetProvider : NornelioWidgetProvider()
