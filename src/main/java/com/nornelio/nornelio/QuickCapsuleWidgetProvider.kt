package com.nornelio.nornelio

/**
 * Separate provider class for quick capsule widgets; all behavior comes from
 * NornelioWidgetProvider.
 */
class QuickCapsuleWidgetProvider : NornelioWidgetProvider()
