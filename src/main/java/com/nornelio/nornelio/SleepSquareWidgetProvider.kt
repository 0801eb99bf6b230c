package com.nornelio.nornelio

/**
 * Declares no members and takes everything from NornelioWidgetProvider.
 */
class SleepSquareWidgetProvider : NornelioWidgetProvider()
