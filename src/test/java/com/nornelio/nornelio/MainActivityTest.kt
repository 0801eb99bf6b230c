/*
 * Checks MainActivity's Flutter wiring. After setup, each listed method channel has a handler on
 * the engine's DartExecutor and answers calls made through DartSide. Launch extras from both the
 * creating intent and a later onNewIntent reach Dart over the app channel, in the order they
 * arrived.
 */
package com.nornelio.nornelio

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersChannelsAndAnswersCalls() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val executor = activity.flutterEngine!!.dartExecutor
        for (channel in listOf("flutter_health", "nornelio/app_lock", "nornelio/pdf_runtime", "nornelio/system_font", "nornelio/media", MainActivity.APP_CHANNEL)) {
            assertTrue(channel, executor.hasHandler(channel))
        }
        val dart = DartSide(activity.flutterEngine!!)
        // A fresh activity has no pending device lock, so consumeDeviceLock answers false.
        assertEquals(false, dart.call("nornelio/app_lock", "consumeDeviceLock").value)
        // An unknown method yields notImplemented rather than an error reply.
        assertTrue(dart.call(MainActivity.APP_CHANNEL, "noSuchMethod").notImplemented)
    }

    @Test
    fun launchExtrasReachDartOnCreateAndOnNewIntent() {
        val intent = Intent().putExtra("homeWidgetKind", "habit_wide")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val dart = DartSide(controller.get().flutterEngine!!)
        controller.newIntent(Intent().putExtra("automaticLedgerAction", "add"))
        val sent = dart.sent(MainActivity.APP_CHANNEL).map { it.arguments }
        // Each intent produces one message whose arguments equal exactly its extras map, first the
        // creating intent's, then the new intent's.
        assertEquals(listOf(mapOf("homeWidgetKind" to "habit_wide"), mapOf("automaticLedgerAction" to "add")), sent)
    }
}
