package com.nornelio.nornelio

/**
 * Separate provider class for wide reading-notes widgets; all behavior comes from
 * NornelioWidgetProvider.
 */
class ReadingNotesWideWidgetProvider : NornelioWidgetProvider()
