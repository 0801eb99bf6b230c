/*
 * Widget receiver subclass that adds nothing to NornelioWidgetProvider's behavior.
 */
package com.nornelio.nornelio

class MomentWideWidgetProvider : NornelioWidgetProvider()
