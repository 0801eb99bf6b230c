/*
 * Drives PaymentAccessibilityService from a connected state. Each test instance builds
 * MainActivity for the app channel, creates the service and calls its onServiceConnected by
 * reflection. It then feeds the service either window text, as accessibility node trees, or a
 * screenshot bitmap through ScreenshotBitmapShadow. Because scanning involves a worker thread and
 * delayed main-looper work, settle and waitFor alternate real sleeps with looper time. Only then
 * do the tests read the pending payment queue over the app channel or the overlay views added to
 * the window manager. Covered here are duplicate detection and forced recording, the category
 * prompt overlay, bill-list batch review, and the floating entry's OCR path and appearance.
 */
package com.nornelio.nornelio

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration

/** The accessibility service from its connection: window text, overlays, the floating entry and OCR. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScreenshotBitmapShadow::class])
class PaymentAccessibilityServiceTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own activity, engine and
     * service.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity.flutterEngine!!)
    private val controller = Robolectric.buildService(PaymentAccessibilityService::class.java).create()
    private val service = controller.get().also {
        // onServiceConnected is protected in AccessibilityService, so it is made accessible and
        // invoked by reflection to run the connection setup.
        PaymentAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
    }
    /**
     * The shadow window manager records every view the service adds, which is how overlays and the
     * floating entry are found.
     */
    private val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))

    private fun show(packageName: String, vararg lines: String) {
        // One root node with one child per line, all in the same package, set as the active
        // window's root before the event is sent.
        val root = AccessibilityNodeInfo.obtain().apply { this.packageName = packageName }
        lines.forEach { line ->
            shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { this.packageName = packageName; text = line })
        }
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            this.packageName = packageName
            // The event's class name is the package plus .ui.PayResultActivity, giving the window
            // a concrete activity name.
            className = "$packageName.ui.PayResultActivity"
        })
        settle()
    }

    @After
    fun stop() {
        // The service is destroyed and the queues briefly drained, so work from this test does not
        // reach the next one.
        controller.destroy()
        settle(2)
    }

    /** Lets the scan thread and the main looper's delayed rescans run. */
    private fun settle(rounds: Int = 8) = repeat(rounds) {
        // The default 8 rounds give about 0.5 s of real time for the scan thread and 3.2 s of
        // main-looper time for delayed rescans.
        Thread.sleep(60)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /** Runs the main looper about as fast as the clock until [done] holds, for at most 20 s. */
    private fun <T> waitFor(done: () -> T?): T? {
        // 200 rounds of 100 ms each put the 20 s limit on the wait; the last call's value,
        // possibly null, is returned.
        repeat(200) {
            done()?.let { return it }
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        return done()
    }

    /**
     * pendingPayments answers with a JSON array encoded as a string.
     */
    private fun pending() = JSONArray(dart.call(MainActivity.APP_CHANNEL, "pendingPayments").value as String)

    private fun overlayTexts(): List<String> = windows.views.flatMap { texts(it) }

    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * Clicks the first TextView with exactly this text in any overlay window; first throws if none
     * exists.
     */
    private fun click(text: String) = windows.views.flatMap { all(it) }
        .first { it is TextView && it.text.toString() == text }.performClick()

    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    private val wechatSuccess = arrayOf("支付成功", "美宜佳便利店", "¥25.00", "支付方式 零钱", "完成")

    @Test
    fun paymentWindowTextIsEnqueuedOnceAndARepeatIsCaughtAsDuplicate() {
        show("com.tencent.mm", *wechatSuccess)
        // The first scan of the success page enqueues one payment with amount 25.0.
        val events = waitFor { pending().takeIf { it.length() > 0 } }!!
        assertEquals(25.0, events.getJSONObject(0).getDouble("amount"), 0.0)
        // Showing a launcher window between scans makes the next success page a separate visit.
        show("com.android.launcher", "桌面")
        show("com.tencent.mm", *wechatSuccess)
        // While the first event is still unacknowledged, seeing the same page again adds nothing
        // to the queue.
        assertEquals(1, pending().length())
        dart.call(MainActivity.APP_CHANNEL, "acknowledgePayment", mapOf("id" to events.getJSONObject(0).getString("id")))
        show("com.android.launcher", "桌面")
        show("com.tencent.mm", *wechatSuccess)
        // Once acknowledged, the same payment is reported as already existing in an overlay
        // instead of being queued again.
        assertNotNull(overlayTexts().toString(), waitFor { ("该记录已存在" in overlayTexts()).takeIf { it } })
        assertEquals(0, pending().length())
        // 仍要记 records it, also where the page's scene is off (as for a manual capture).
        dart.call(MainActivity.APP_CHANNEL, "setRecognitionScenes", mapOf("scenes" to emptyList<String>()))
        // The click happens after every scene is switched off, yet the record still lands in the
        // queue.
        click("仍要记")
        assertEquals(1, pending().length())
    }

    @Test
    fun orderNeedingCategoryOpensAnnotationOverlayWhoseConfirmAnnotatesIt() {
        // With the annotation prompt on, the order waits for a category in an overlay instead of
        // being queued straight away.
        dart.call(MainActivity.APP_CHANNEL, "setAnnotationPromptEnabled", mapOf("enabled" to true))
        show("com.tencent.mm", *wechatSuccess)
        assertNotNull(overlayTexts().toString(), waitFor { ("确认记录" in overlayTexts()).takeIf { it } })
        // Dart is told through automaticLedgerAnnotationRequired while the overlay is shown.
        assertTrue(dart.sent(MainActivity.APP_CHANNEL).any { it.method == "automaticLedgerAnnotationRequired" })
        click("确认记录")
        val event = waitFor { pending().optJSONObject(0) }!!
        // After the confirm the event no longer waits for annotation and has a non-empty category.
        assertEquals(false, event.getBoolean("awaitingAnnotation"))
        assertTrue(event.getString("category").isNotEmpty())
    }

    @Test
    fun billListOpensBatchReview() {
        // Every scene id is enabled before the bill list is shown.
        dart.call(MainActivity.APP_CHANNEL, "setRecognitionScenes", mapOf("scenes" to PaymentRecognitionScenes.ids.toList()))
        // Two rows, each a merchant line with a negative amount followed by its date-time line,
        // under the list page's header texts.
        show(
            "com.tencent.mm", "全部账单", "查找交易", "收支统计", "2026年12月",
            "美宜佳便利店 -25.00", "12月15日 12:30", "瑞幸咖啡 -18.00", "12月16日 09:10",
        )
        assertNotNull(overlayTexts().toString(), waitFor { ("识别到 2 笔账单" in overlayTexts()).takeIf { it } })
        click("确认记录 2 笔")
        val events = waitFor { pending().takeIf { it.length() == 2 } }!!
        // The amounts are sorted because the queue order of the two events is not asserted.
        assertEquals(listOf(18.0, 25.0), (0 until events.length()).map { events.getJSONObject(it).getDouble("amount") }.sorted())
    }

    /** Taps the floating entry over a WeChat window whose screenshot is [lines] drawn on white. */
    private fun tapFloatingEntry(vararg lines: String) {
        // Text shown before the tap gives the service a window from this package, separate from
        // the screenshot content.
        show("com.tencent.mm", "聊天")
        // 900 by 700 white image with black 48-point text. Baselines start at y = 100 and step by
        // 110, so the five success lines sit at 100, 210, 320, 430 and 540.
        val image = BufferedImage(900, 700, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, 900, 700)
            color = Color.BLACK
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            font = Font.createFont(Font.TRUETYPE_FONT, File("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc")).deriveFont(48f)
            lines.forEachIndexed { index, line -> drawString(line, 60, 100 + index * 110) }
            dispose()
        }
        ScreenshotBitmapShadow.screen = Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888).apply {
            // getRGB returns packed ARGB ints, which setPixels copies row by row into the Android
            // bitmap with a stride of 900.
            setPixels(image.getRGB(0, 0, 900, 700, null, 0, 900), 0, 900, 0, 0, 900, 700)
        }
        // A device always has a native library directory; Robolectric leaves it unset.
        service.applicationInfo.nativeLibraryDir = service.cacheDir.path
        // The floating entry is the single window carrying FLOATING_ENTRY_TAG.
        windows.views.single { it.tag == PaymentAccessibilityService.FLOATING_ENTRY_TAG }.performClick()
    }

    @Test
    fun floatingEntryScreenshotWithNothingRecognisedOpensMainActivityWithItsPath() {
        // With no lines the screenshot is blank white, so nothing can be recognised.
        tapFloatingEntry()
        val started = waitFor { shadowOf(service.application).nextStartedActivity }
        // The latest toast is used as the failure message when no activity was started.
        assertNotNull(ShadowToast.getTextOfLatestToast(), started)
        assertEquals(MainActivity::class.java.name, started!!.component?.className)
        // The extra names a screenshot file that exists on disk.
        assertTrue(File(started.getStringExtra("nornelioFloatingScreenshotPath")!!).isFile)
        assertEquals(0, pending().length())
        // The appearance change is applied to the entry already on screen, and 560 lets the posted
        // update run.
        dart.call(
            MainActivity.APP_CHANNEL, "setFloatingEntryAppearance",
            mapOf("style" to "textOnly", "shape" to "capsule", "opacity" to 0.5, "title" to "截图", "backgroundColor" to "#FF00AA55"),
        )
        settle(1)
        val entry = windows.views.single { it.tag == PaymentAccessibilityService.FLOATING_ENTRY_TAG } as TextView
        // textOnly style shows the title as the entry's text and uses the opacity as its alpha.
        assertEquals("截图" to 0.5f, entry.text.toString() to entry.alpha)
    }

    @Test
    fun floatingEntryScreenshotGoesThroughOcrToAnEnqueuedPayment() {
        tapFloatingEntry(*wechatSuccess)
        val events = waitFor { pending().takeIf { it.length() > 0 } }
        assertNotNull(ShadowToast.getTextOfLatestToast(), events)
        assertEquals(25.0, events!!.getJSONObject(0).getDouble("amount"), 0.0)
        // A payment found by OCR carries its own recognitionMethod label and starts no activity.
        assertEquals("悬浮截图识别", events.getJSONObject(0).getString("recognitionMethod"))
        assertEquals(null, shadowOf(service.application).nextStartedActivity)
    }
}
