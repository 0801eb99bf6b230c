/*
 * Declares a widget provider that inherits everything from NornelioWidgetProvider and adds
 * nothing.
 */
package com.nornelio.nornelio

class CalendarTodoTallWidgetProvider : NornelioWidgetProvider()
