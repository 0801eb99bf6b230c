/*
 * Drives the app's native device services through the app method channel and checks their replies
 * and side effects on Robolectric shadows: pinned shortcuts, backups from a picked folder,
 * motion-photo video extraction, the step counter, attachment viewing, protection settings pages,
 * keep-alive consent and the diagnostics report. Each test gets a fresh MainActivity for its
 * Flutter engine and calls handlers through app, reading value on success and errorCode or
 * errorMessage on failure. FolderProvider serves a cache directory as the picked folder's document
 * listing, so the folder picker flow can finish with a content tree Uri.
 */
package com.nornelio.nornelio

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ShortcutManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowSensor
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceServicesTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity.flutterEngine!!)
    /**
     * Arguments default to null for handlers that take none.
     */
    private fun app(method: String, args: Map<String, Any?>? = null) = dart.call(MainActivity.APP_CHANNEL, method, args)

    @Test
    fun shortcutPinsAreRequestedWithTheirExtras() {
        // A small PNG is really encoded so the shortcut handler gets decodable icon bytes.
        val icon = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        assertEquals(true, app("pinReminder").value)
        // The space id is given with surrounding spaces and the pinned id below is metadata-s1, so
        // it is trimmed.
        assertEquals(true, app("pinMetadata", mapOf("spaceId" to " s1 ", "title" to "Books", "iconBytes" to icon)).value)
        // A blank title makes the handler answer false, and no shortcut is pinned for s2.
        assertEquals(false, app("pinMetadata", mapOf("spaceId" to "s2", "title" to " ", "iconBytes" to icon)).value)
        val pinned = activity.getSystemService(ShortcutManager::class.java).pinnedShortcuts.associateBy { it.id }
        // Exactly the two accepted requests are pinned.
        assertEquals(setOf("reminder", "metadata-s1"), pinned.keys)
        val reminder = pinned.getValue("reminder").intent!!
        // The reminder shortcut launches the LauncherShortcut component rather than MainActivity.
        assertEquals("com.nornelio.nornelio.LauncherShortcut", reminder.component!!.className)
        assertEquals("create_schedule", reminder.getStringExtra("homeWidgetAction"))
        assertEquals("metadata:s1", pinned.getValue("metadata-s1").intent!!.getStringExtra("homeWidgetKind"))
    }

    @Test
    fun pickedFolderBackupsAreListedAndCopiedOnlyFromTheLastScan() {
        // Four files are written but only backup-1.json is expected in the scan; the others differ
        // by extension, a leading dot and zero length.
        val folder = File(activity.cacheDir, "picked").apply { mkdirs() }
        File(folder, "backup-1.json").writeText("""{"v":1}""")
        File(folder, "notes.txt").writeText("x")
        File(folder, ".hidden.json").writeText("x")
        File(folder, "empty.json").writeText("")
        // The folder is set before the provider is created, since query reads this lateinit field.
        FolderProvider.folder = folder
        Robolectric.setupContentProvider(FolderProvider::class.java, "test.folder")
        val tree = Uri.parse("content://test.folder/tree/root")
        val document = Uri.parse("content://test.folder/tree/root/document/backup-1.json")
        // Reading the document Uri through the resolver yields the backup's bytes, which copy
        // needs.
        shadowOf(activity.contentResolver).registerInputStream(document, File(folder, "backup-1.json").inputStream())

        assertEquals("limited", (app("scan").value as Map<*, *>)["access"]) // no folder yet: MediaStore
        fun pick(resultCode: Int, data: Intent?): Any? {
            // The value remains this text if the handler never answers.
            var picked: Any? = "waiting for the picker"
            // invokeNative is used directly so the result callback can be answered later, after
            // the picker result arrives.
            activity.flutterEngine!!.dartExecutor.invokeNative(MainActivity.APP_CHANNEL, "acceptDirectory", null, object : MethodChannel.Result {
                override fun success(result: Any?) { picked = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { picked = errorCode }
                override fun notImplemented() = Unit
            })
            val started = shadowOf(activity).nextStartedActivityForResult
            // The handler must have launched the system folder picker before the result is fed
            // back.
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, resultCode, data)
            return picked
        }
        // Cancelling the picker answers false.
        assertEquals(false, pick(Activity.RESULT_CANCELED, null))
        // Returning a tree Uri answers true, and scan then reports granted access.
        assertEquals(true, pick(Activity.RESULT_OK, Intent().setData(tree)))

        @Suppress("UNCHECKED_CAST")
        val scan = app("scan").value as Map<String, Any?>
        assertEquals("granted", scan["access"])
        val files = scan["files"] as List<Map<String, Any?>>
        assertEquals(listOf("backup-1.json"), files.map { it["name"] })
        // copy answers with the path of a local copy of the chosen backup.
        val copied = app("copy", mapOf("uriString" to files[0]["uri"])).value as String
        assertEquals("""{"v":1}""", File(copied).readText())
        // notes.txt lives under the same tree but was not in the last scan's list, so copying it
        // is refused.
        val refused = app("copy", mapOf("uriString" to "content://test.folder/tree/root/document/notes.txt"))
        assertEquals("error", refused.errorCode)
        assertEquals("请重新检查备份位置", refused.errorMessage)
    }

    @Test
    fun motionPhotoVideoIsExtractedAndAPlainPhotoGivesNull() {
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
        // The video part begins with an MP4 ftyp box, so extraction has to cut the file where that
        // box starts.
        val mp4 = byteArrayOf(0, 0, 0, 16) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "mdat-bytes".toByteArray()
        val motion = File(activity.cacheDir, "motion.jpg").apply { writeBytes(jpeg + mp4) }
        // The plain photo has eight zero bytes after it and no ftyp box.
        val plain = File(activity.cacheDir, "plain.jpg").apply { writeBytes(jpeg + ByteArray(8)) }
        val video = File(activity.cacheDir, "motion.mp4")
        assertEquals(video.path, app("extractVideo", mapOf("image" to motion.path, "video" to video.path)).value)
        // The written video holds exactly the MP4 bytes, with no photo bytes before them.
        assertArrayEquals(mp4, video.readBytes())
        assertNull(app("extractVideo", mapOf("image" to plain.path, "video" to File(activity.cacheDir, "plain.mp4").path)).value)
        // No output file is left when nothing is found.
        assertFalse(File(activity.cacheDir, "plain.mp4").exists())
    }

    @Test
    fun stepCounterAnswersFromTheSensorAndReportsWhatIsMissing() {
        // Permission is checked first, then the sensor, giving two distinct error codes.
        assertEquals("permission_denied", app("readToday").errorCode)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        assertEquals("source_unavailable", app("readToday").errorCode)
        val manager = activity.getSystemService(SensorManager::class.java)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(manager).addSensor(sensor)
        fun read(counter: Float): Any? {
            // The event is posted instead of sent at once, so it runs only when the main looper
            // next runs, while readToday is under way.
            Handler(Looper.getMainLooper()).post {
                shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(counter)).build())
            }
            return app("readToday").value
        }
        // The first reading of 1000 becomes the baseline, so today's steps are 0.
        assertEquals(mapOf("steps" to 0, "source" to "deviceSensor", "baselineCreated" to true), read(1000f))
        // The second reading gives 1500 minus the 1000 baseline, 500 steps, and creates no new
        // baseline.
        assertEquals(mapOf("steps" to 500, "source" to "deviceSensor", "baselineCreated" to false), read(1500f))
        // The handler removes its sensor listener after answering.
        assertTrue(shadowOf(manager).listeners.isEmpty())
    }

    @Test
    fun attachmentOpensThroughTheProvider() {
        val source = File(activity.filesDir, "a.pdf").apply { writeText("pdf") }
        // The display name contains a parent-directory prefix; the served file is named
        // _Report.pdf instead.
        val reply = app("attachmentViewIntent", mapOf("source" to source.path, "displayName" to "../Report.pdf", "mimeType" to "application/pdf"))
        assertNull(reply.errorCode)
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        // The viewer gets a content Uri from the attachment-files provider, not a file path.
        assertEquals("com.nornelio.nornelio.attachment-files", viewer.data!!.authority)
        assertEquals("_Report.pdf", viewer.data!!.lastPathSegment)
        // The provider reports the requested MIME type and serves the source file's contents.
        assertEquals("application/pdf", activity.contentResolver.getType(viewer.data!!))
        assertEquals("pdf", activity.contentResolver.openInputStream(viewer.data!!)!!.reader().readText())
        val missing = mapOf("source" to File(activity.filesDir, "gone.pdf").path, "displayName" to "x", "mimeType" to "application/pdf")
        // A missing source fails with this message instead of starting a viewer.
        assertEquals("Attachment file does not exist", app("attachmentViewIntent", missing).errorMessage)
    }

    @Test
    fun protectionSettingsOpenAPageOrFallBackToAppDetails() {
        // power_saver has its own settings page, so the answer is settings and the battery saver
        // screen opens.
        assertEquals("settings", app("open", mapOf("setting" to "power_saver")).value)
        assertEquals("android.settings.BATTERY_SAVER_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        // payment_protection answers app_details and opens this app's details page instead.
        assertEquals("app_details", app("open", mapOf("setting" to "payment_protection")).value)
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.nornelio.nornelio", details.dataString)
    }

    @Test
    fun consentOpensKeepAlive() {
        val application = shadowOf(activity.application)
        assertEquals(false, app("isAccepted").value)
        app("setBackgroundKeepAliveEnabled", mapOf("enabled" to true))
        // Before consent, enabling keep-alive starts no service.
        assertNull(application.nextStartedService)
        assertEquals(true, app("accept").value)
        assertEquals(true, app("isAccepted").value)
        app("setBackgroundKeepAliveEnabled", mapOf("enabled" to true))
        // After accepting, the same call starts BackgroundKeepAliveService.
        assertEquals(BackgroundKeepAliveService::class.java.name, application.nextStartedService.component!!.className)
    }

    @Test
    fun diagnosticsReportHoldsItsSections() {
        // The ANR trace has a blocked main thread whose stack reaches MainActivity.onResume.
        val trace = "\"main\" prio=5 tid=1 Blocked\n  at android.os.MessageQueue.next(MessageQueue.java:335)\n" +
            "  at com.nornelio.nornelio.MainActivity.onResume(MainActivity.kt:1)\n"
        // The exit record is an ANR whose description carries a system kill code, which the report
        // is expected to pick out.
        shadowOf(activity.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(activity.packageName)
                .setReason(ApplicationExitInfo.REASON_ANR).setDescription("user request after o-kill(12)")
                .setTraceInputStream(trace.byteInputStream()).build(),
        )
        val report = app("report").value as String
        // Each string must appear somewhere in the report; the string itself is the failure
        // message.
        listOf(
            "version=0.1.9+200075",
            "--- Android keyboard configuration (at export) ---",
            "--- Android keyboard.log",
            "--- Android sqlite-open.json ---",
            "--- Android ledger.log ---",
            "--- Android accessibility.log ---",
            "storage.available bytes=",
            "--- Android process exits (all reasons) ---",
            "\"systemKillCode\":\"o-kill(12)\"",
            "anrTrace status=available",
            "thread=main tid=1 state=Blocked",
            "com.nornelio.nornelio.MainActivity.onResume",
        ).forEach { assertTrue(it, it in report) }
        // KeyboardMotionDiagnostics watches the content view and records through DiagnosticLog
        assertTrue("\"reason\":\"attached\"" in report.substringAfter("keyboard.log").substringBefore("sqlite-open"))
        // The accessibility log section records the process start.
        assertTrue("process_started" in report.substringAfter("accessibility.log"))
    }

    /** A picked folder's document listing, served from a directory. */
    class FolderProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Each row gives the file name twice and then its length; MatrixCursor.addRow needs
         * exactly as many values as projected columns, so the query must ask for three columns,
         * and sorting fixes the row order.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply { folder.listFiles()!!.sorted().forEach { addRow(arrayOf(it.name, it.name, it.length())) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Shared by every provider instance, and must be set before setupContentProvider runs.
             */
            lateinit var folder: File
        }
    }
}
