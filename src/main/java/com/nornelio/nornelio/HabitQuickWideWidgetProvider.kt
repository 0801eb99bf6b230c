/*
 * Registers this widget's provider, which adds nothing to NornelioWidgetProvider.
 */
package com.nornelio.nornelio

class HabitQuickWideWidgetProvider : NornelioWidgetProvider()
