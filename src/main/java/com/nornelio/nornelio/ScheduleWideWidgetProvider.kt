package com.nornelio.nornelio

/**
 * All behavior comes from NornelioWidgetProvider; this class registers the wide schedule widget.
 */
class ScheduleWideWidgetProvider : NornelioWidgetProvider()
