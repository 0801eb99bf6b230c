package com.nornelio.nornelio

/**
 * This class adds nothing. All behaviour comes from NornelioWidgetProvider.
 */
class DayCounterResizableWidgetProvider : NornelioWidgetProvider()
