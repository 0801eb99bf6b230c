package com.nornelio.nornelio

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NornelioWidgetPinReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    // A broadcast without a widget id has nothing to bind.
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
    val capsuleId = intent.getStringExtra("nornelioCapsuleId")
    // A non-blank capsule id wins. The counter id and card style may be null and are read only
    // otherwise.
    if (capsuleId != null && capsuleId.isNotBlank()) {
      NornelioWidgetProvider.bindQuickCapsule(context, widgetId, capsuleId)
    } else {
      NornelioWidgetProvider.bindCounterWidget(
        context,
        widgetId,
        intent.getStringExtra("nornelioCounterId"),
        intent.getStringExtra("nornelioCardStyle"),
      )
    }
  }
}
