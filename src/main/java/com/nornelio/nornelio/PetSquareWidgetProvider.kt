/*
 * Adds nothing to NornelioWidgetProvider and inherits all of its behaviour.
 */
package com.nornelio.nornelio

class PetSquareWidgetProvider : NornelioWidgetProvider()
