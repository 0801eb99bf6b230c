package com.nornelio.nornelio

/**
 * Adds nothing to NornelioWidgetProvider; the separate class gives this widget its own component.
 */
class TaskQuadrantsWidgetProvider : NornelioWidgetProvider()
