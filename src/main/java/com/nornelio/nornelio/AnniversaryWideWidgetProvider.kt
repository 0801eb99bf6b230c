package com.nornelio.nornelio

/**
 * Adds no behaviour. Everything comes from NornelioWidgetProvider under a separate class name.
 */
class AnniversaryWideWidgetProvider : NornelioWidgetProvider()
