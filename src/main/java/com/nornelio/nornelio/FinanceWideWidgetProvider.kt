package com.nornelio.nornelio

/**
 * All behavior comes from NornelioWidgetProvider; this class only adds a distinct component.
 */
class FinanceWideWidgetProvider : NornelioWidgetProvider()
