/*
 * Runs the native side of the automatic ledger under Robolectric, driving MainActivity's Flutter
 * engine through DartSide. post feeds a StatusBarNotification straight into a newly built listener
 * service, as if the system had posted it, then drains the main looper before any assertion. Each
 * test builds its own activity and then checks two things: what native returns to channel calls,
 * and which calls native sends back on those channels.
 */
package com.nornelio.nornelio

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Process
import android.service.notification.StatusBarNotification
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Notifications, the quick notification, keep-alive and the Dart side of the automatic ledger. */
@RunWith(RobolectricTestRunner::class)
class AutomaticLedgerNotificationTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun post(packageName: String, title: String, text: String, postTime: Long = System.currentTimeMillis()) {
        // A new listener is built for every post. So results that span several posts, such as the
        // pending list, come from state outside this instance.
        val listener = Robolectric.buildService(PaymentNotificationListenerService::class.java).create().get()
        val notification = Notification.Builder(context, "test").setContentTitle(title).setContentText(text).build()
        // The id and tag are the same for every post. postTime defaults to now and can be set to
        // place a notification in time.
        listener.onNotificationPosted(
            StatusBarNotification(packageName, packageName, 1, "tag", 0, 0, 0, notification, Process.myUserHandle(), postTime),
        )
        // Runs the work the listener queued on the main thread, so results are ready before the
        // test reads them.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun paymentNotificationBecomesPendingEventThatDartReadsAndAcknowledges() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine!!)
        // A chat message with no amount should leave no pending payment; the expected list below
        // holds only the two payments.
        post("com.tencent.mm", "张三", "今晚一起吃饭吗")
        post("com.tencent.mm", "微信支付", "已支付¥25.00 美宜佳便利店")
        // Posted a minute ahead of the WeChat payment. It is expected second, with the provider
        // name in place of the package name, and "18.50元" read as 18.5.
        post("com.eg.android.AlipayGphone", "交易提醒", "付款成功：你在瑞幸咖啡消费18.50元", System.currentTimeMillis() + 60_000)
        val pending = JSONArray(dart.call(MainActivity.APP_CHANNEL, "pendingPayments").value as String)
        assertEquals(listOf("微信支付" to 25.0, "支付宝" to 18.5), (0 until pending.length()).map {
            pending.getJSONObject(it).getString("provider") to pending.getJSONObject(it).getDouble("amount")
        })
        // Exactly one captured event per payment; the chat message sends none.
        assertEquals(2, dart.sent(MainActivity.APP_CHANNEL).count { it.method == "automaticLedgerPaymentCaptured" })
        // Acknowledging the first id removes only that entry, leaving one.
        dart.call(MainActivity.APP_CHANNEL, "acknowledgePayment", mapOf("id" to pending.getJSONObject(0).getString("id")))
        assertEquals(1, JSONArray(dart.call(MainActivity.APP_CHANNEL, "pendingPayments").value as String).length())
    }

    @Test
    fun parcelPickupNotificationReachesParcelChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine!!)
        // Parcel capture is switched on over its own channel before the pickup notification is
        // posted.
        dart.call("nornelio/parcels", "setEnabled", true)
        post("com.cainiao.wireless", "菜鸟驿站", "您的包裹已到驿站，取件码 12-3-4567")
        // Native should announce the new parcel with exactly one "pending" call.
        assertEquals(listOf("pending"), dart.sent("nornelio/parcels").map { it.method })
        val parcels = dart.call("nornelio/parcels", "pending").value as List<*>
        assertTrue((parcels.single() as Map<*, *>)["text"].toString().contains("12-3-4567"))
    }

    @Test
    fun quickNotificationShowsTotalsAndItsTogglePausesAndResumesCapture() {
        // Marks PaymentAccessibilityService as enabled, in package/class form, before the activity
        // starts.
        android.provider.Settings.Secure.putInt(context.contentResolver, android.provider.Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        android.provider.Settings.Secure.putString(
            context.contentResolver, android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${context.packageName}/${PaymentAccessibilityService::class.java.name}",
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine!!)
        // Amounts arrive as strings. Expense "43.50" is shown as is, while income "100.00" is
        // expected to show as "100".
        dart.call(MainActivity.APP_CHANNEL, "setDailySummary", mapOf("expense" to "43.50", "income" to "100.00"))
        val manager = context.getSystemService(NotificationManager::class.java)
        // single() also checks that exactly one notification is posted.
        val shown = shadowOf(manager).allNotifications.single()
        // Inflating the RemoteViews gives real views whose text can be read.
        val view = shown.contentView.apply(context, null)
        assertEquals("支出 43.50", view.findViewById<TextView>(R.id.automatic_ledger_notification_subtitle).text)
        assertEquals("收入 100", view.findViewById<TextView>(R.id.automatic_ledger_notification_income).text)
        assertEquals("自动记账中", view.findViewById<TextView>(R.id.automatic_ledger_notification_title).text)
        // The click is handled on the main looper, so the looper is drained before the state is
        // checked.
        view.findViewById<ImageView>(R.id.automatic_ledger_toggle).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(false, dart.call(MainActivity.APP_CHANNEL, "isAutomaticLedgerEnabled").value)
        // Pausing must also be reported to Dart with enabled false.
        assertEquals(mapOf("enabled" to false), dart.sent(MainActivity.APP_CHANNEL).last { it.method == "automaticLedgerStateChanged" }.arguments)
        post("com.tencent.mm", "微信支付", "已支付¥9.00 便利店")
        // While paused, a payment notification adds nothing, and the list serialises as "[]".
        assertEquals("[]", dart.call(MainActivity.APP_CHANNEL, "pendingPayments").value)
        // The paused state replaces the same notification, so there is still only one.
        val paused = shadowOf(manager).allNotifications.single().contentView.apply(context, null)
        assertEquals("自动记账暂停", paused.findViewById<TextView>(R.id.automatic_ledger_notification_title).text)
        // A second click on the same toggle turns capture back on.
        paused.findViewById<ImageView>(R.id.automatic_ledger_toggle).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(true, dart.call(MainActivity.APP_CHANNEL, "isAutomaticLedgerEnabled").value)
    }

    @Test
    fun keepAliveServiceStartsWhenEnabledOnlyAfterPrivacyConsent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine!!)
        val application = shadowOf(activity.application)
        dart.call(MainActivity.APP_CHANNEL, "setBackgroundKeepAliveEnabled", mapOf("enabled" to true))
        // Before privacy consent, enabling keep-alive starts no service.
        assertEquals(null, application.nextStartedService)
        PrivacyConsent.accept(context)
        // The call is repeated because the first one, made before consent, started nothing.
        dart.call(MainActivity.APP_CHANNEL, "setBackgroundKeepAliveEnabled", mapOf("enabled" to true))
        val started = application.nextStartedService
        assertEquals(BackgroundKeepAliveService::class.java.name, started.component?.className)
        // Flags 0 and start id 1 run onStartCommand on the intent MainActivity started.
        val service = Robolectric.buildService(BackgroundKeepAliveService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isForegroundStopped.not() && shadowOf(service).lastForegroundNotification != null)
        assertEquals(true, dart.call(MainActivity.APP_CHANNEL, "isBackgroundKeepAliveEnabled").value)
    }
}
