/*
 * Widget provider that adds nothing and inherits all behaviour from NornelioWidgetProvider.
 */
package com.nornelio.nornelio

class OverviewTallWidgetProvider : NornelioWidgetProvider()
