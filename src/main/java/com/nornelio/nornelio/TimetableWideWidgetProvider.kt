/*
 * Declares the wide timetable widget's provider, adding nothing to NornelioWidgetProvider.
 */
package com.nornelio.nornelio

class TimetableWideWidgetProvider : NornelioWidgetProvider()
