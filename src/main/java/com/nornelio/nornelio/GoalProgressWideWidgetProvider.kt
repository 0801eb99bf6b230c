package com.nornelio.nornelio

/**
 * All behaviour comes from NornelioWidgetProvider; this class only names the receiver.
 */
class GoalProgressWideWidgetProvider : NornelioWidgetProvider()
