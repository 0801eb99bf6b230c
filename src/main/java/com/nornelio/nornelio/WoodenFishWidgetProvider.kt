package com.nornelio.nornelio

/**
 * Adds nothing of its own. All behavior comes from NornelioWidgetProvider, and the separate class
 * gives this widget a distinct provider name.
 */
class WoodenFishWidgetProvider : NornelioWidgetProvider()
