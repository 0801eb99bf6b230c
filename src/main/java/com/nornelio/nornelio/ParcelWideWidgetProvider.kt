package com.nornelio.nornelio

/**
 * Adds nothing to NornelioWidgetProvider; a distinct class allows a separately registered widget.
 */
class ParcelWideWidgetProvider : NornelioWidgetProvider()
