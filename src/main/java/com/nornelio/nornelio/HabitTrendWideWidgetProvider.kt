/*
 * Declares a widget provider subclass with no members of its own.
 */
package com.nornelio.nornelio

class HabitTrendWideWidgetProvider : NornelioWidgetProvider()
