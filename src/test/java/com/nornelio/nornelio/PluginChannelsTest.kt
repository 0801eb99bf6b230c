/*
 * Robolectric tests that start MainActivity and then drive its Flutter method channels the way
 * Dart code would. dart.call returns a single Reply, and dart.sent lists the calls the activity
 * sent back on a channel. send instead leaves the looper alone, so a test can see a reply that is
 * held back or a request that is refused while another runs. The channels covered are health
 * permissions, the app lock, system fonts, the PDF and sticker runtimes, photo and video media,
 * and the gravity stream. Two pieces run directly without a channel: sfnt font extraction and the
 * verified native runtime install. The companion builds SHA-256 hex digests and in-memory zips
 * that describe and hold runtime archives.
 */
package com.nornelio.nornelio

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidkeystore.AndroidKeyStoreProvider
import cachet.plugins.health.HealthPlugin
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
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
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSensor

/** The plugin channels MainActivity registers, answered as the Dart side calls them. */
@RunWith(RobolectricTestRunner::class)
class PluginChannelsTest {
    /**
     * Each test instance sets up its own activity. The controller is kept so the gravity test can
     * pause and resume it.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = DartSide(activity.flutterEngine!!)

    /** Sends a call without running the looper; the reply lands in the returned list. */
    private fun send(channel: String, method: String, arguments: Any? = null, on: MainActivity = activity): List<DartSide.Reply> {
        val replies = ArrayList<DartSide.Reply>()
        // Replies arrive through this Result object, so a call that is answered later appears in
        // the list only after the main looper runs.
        on.flutterEngine!!.dartExecutor.invokeNative(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(DartSide.Reply(value = result)) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add(DartSide.Reply(errorCode = errorCode, errorMessage = errorMessage)) }
            override fun notImplemented() { replies.add(DartSide.Reply(notImplemented = true)) }
        })
        return replies
    }

    @Test
    fun healthReportsStatusChecksStepsOnlyAndRequestsAuthorizationThroughTheActivity() {
        val health = "flutter_health"
        // Robolectric has no Health Connect provider: the SDK reports itself unavailable.
        assertEquals(1, dart.call(health, "getHealthConnectSdkStatus").value)
        // Lists that mix in another type, or that give no types, answer false. A STEPS-only list
        // is the one that reaches the error path.
        assertEquals(false, dart.call(health, "hasPermissions", mapOf("types" to listOf("STEPS", "HEART_RATE"))).value)
        assertEquals(false, dart.call(health, "hasPermissions", emptyMap<String, Any>()).value)
        assertEquals("HEALTH_CONNECT_ERROR", dart.call(health, "hasPermissions", mapOf("types" to listOf("STEPS"))).errorCode)
        // A startTime on its own is rejected before any query.
        assertEquals("INVALID_ARGUMENTS", dart.call(health, "getTotalStepsInInterval", mapOf("startTime" to 0L)).errorCode)
        // A type other than STEPS is refused with false and starts no permission request.
        assertEquals(false, dart.call(health, "requestAuthorization", mapOf("types" to listOf("WEIGHT"))).value)

        val replies = send(health, "requestAuthorization", mapOf("types" to listOf("STEPS")))
        shadowOf(Looper.getMainLooper()).idle()
        // The reply is held until the permission result comes back. The launched request asks for
        // READ_STEPS alone.
        assertTrue(replies.isEmpty())
        val request = shadowOf(activity).nextStartedActivityForResult
        val permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        assertEquals(listOf(READ_STEPS), permissions.toList())
        // The granted result is what completes the pending call, which answers with the list of
        // granted permissions.
        activity.onRequestPermissionsResult(request.requestCode, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(DartSide.Reply(value = listOf(READ_STEPS))), replies)

        // A plugin added to the engine of an activity that already runs still gets a launcher.
        val running = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The plugin is added after setup, yet the call below still starts a permission request on
        // that activity.
        running.flutterEngine!!.plugins.add(HealthPlugin())
        send(health, "requestAuthorization", mapOf("types" to listOf("STEPS")), running)
        val late = shadowOf(running).nextStartedActivityForResult
        assertEquals(listOf(READ_STEPS), late.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
    }

    @Test
    fun appLockReportsScreenOffOnceAndKeepsTheBiometricBindingWhileItsKeyLives() {
        val lock = "nornelio/app_lock"
        // consumeDeviceLock reads a one-shot flag. It is false before any screen-off. The
        // broadcast sets it and sends deviceLocked once, then the first consume returns true and
        // clears it.
        assertEquals(false, dart.call(lock, "consumeDeviceLock").value)
        activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF).setPackage(activity.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("deviceLocked"), dart.sent(lock).map { it.method })
        assertEquals(true, dart.call(lock, "consumeDeviceLock").value)
        assertEquals(false, dart.call(lock, "consumeDeviceLock").value)

        // Asking with create false never makes a binding. Once one exists, both forms return the
        // same string while the keystore entry lives.
        assertNull(dart.call(lock, "getBiometricBinding", mapOf("create" to false)).value)
        val binding = dart.call(lock, "getBiometricBinding", mapOf("create" to true)).value as String
        assertEquals(binding, dart.call(lock, "getBiometricBinding", mapOf("create" to false)).value)
        assertEquals(binding, dart.call(lock, "getBiometricBinding", mapOf("create" to true)).value)
        // A lost key ends the binding; creating again gives a new generation.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("nornelio_app_lock_biometric_v1")
        assertNull(dart.call(lock, "getBiometricBinding", mapOf("create" to false)).value)
        val renewed = dart.call(lock, "getBiometricBinding", mapOf("create" to true)).value as String
        assertFalse(renewed == binding)
    }

    @Test
    fun systemFontsAnswerUnchangedForTheSameFingerprintAndRefuseASecondRequest() {
        val font = "nornelio/system_font"
        val first = dart.call(font, "readFonts", mapOf("fingerprint" to null)).value as Map<*, *>
        val fingerprint = first["fingerprint"] as String
        // The first reply carries a 64-character fingerprint, a variations map and the families,
        // each holding font byte arrays.
        assertEquals(64, fingerprint.length)
        assertTrue(first["variations"] is Map<*, *>)
        // The host's real faces come back, each an sfnt whose table directory lies within its bytes.
        val fonts = (first["families"] as List<*>).flatMap { (it as Map<*, *>)["fonts"] as List<*> }.map { ByteBuffer.wrap(it as ByteArray) }
        assertTrue(fonts.isNotEmpty())
        fonts.forEach { face ->
            val tables = (0 until face.getShort(4).toInt()).associate { face.getInt(12 + it * 16) to face.getInt(20 + it * 16).toLong() + face.getInt(24 + it * 16) }
            assertTrue(ByteBuffer.wrap("head".toByteArray()).int in tables && tables.values.all { it <= face.limit() })
        }
        // A matching fingerprint gets only the fingerprint back with unchanged true, and no font
        // bytes.
        assertEquals(mapOf("fingerprint" to fingerprint, "unchanged" to true), dart.call(font, "readFonts", mapOf("fingerprint" to fingerprint)).value)

        val running = send(font, "readFonts", mapOf("fingerprint" to fingerprint))
        // While the first request is still pending, because the looper has not run, a second one
        // is refused at once. The first one then completes normally.
        val refused = send(font, "readFonts", mapOf("fingerprint" to fingerprint))
        assertEquals("system_font_unavailable", refused.single().errorCode)
        while (running.isEmpty()) shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, (running.single().value as Map<*, *>)["unchanged"])
    }

    @Test
    fun fontExtractionRenamesVariationAxesWithinBoundsAndSealsTheChecksum() {
        fun tag(name: String) = ByteBuffer.wrap(name.toByteArray()).int
        // An fvar table: version 1.0, axes array at offset 16, one axis record of 20 bytes. The
        // record holds the wght tag and min, default and max values of 100, 400 and 900 in 16.16
        // fixed point.
        val fvar = ByteBuffer.allocate(36).putInt(0x00010000).putShort(16).putShort(0).putShort(1).putShort(20)
            .putInt(16, tag("wght")).putInt(20, 100 shl 16).putInt(24, 400 shl 16).putInt(28, 900 shl 16)
        // A STAT table at version 1.2 with one 8-byte design-axis record at offset 20, holding the
        // wght tag.
        val stat = ByteBuffer.allocate(28).putInt(0x00010002).putShort(8).putShort(1).putInt(20).putInt(20, tag("wght"))
        // An OS/2 table with usWeightClass 400 at offset 4 and fsSelection 0x40, the REGULAR bit,
        // at offset 62.
        val os2 = ByteBuffer.allocate(78).putShort(4, 400).putShort(62, 0x40)
        val tables = listOf("DSIG" to ByteArray(8), "OS/2" to os2.array(), "STAT" to stat.array(), "fvar" to fvar.array(), "head" to ByteArray(54))
        // Builds the sfnt header with version 1.0 and the table count, leaving the search fields
        // zero. The tables are packed after the directory in tag order.
        val font = ByteBuffer.allocate(12 + tables.size * 16 + tables.sumOf { it.second.size }).putInt(0x00010000).putShort(tables.size.toShort())
        var offset = 12 + tables.size * 16
        tables.forEachIndexed { index, (name, bytes) ->
            font.putInt(12 + index * 16, tag(name)).putInt(20 + index * 16, offset).putInt(24 + index * 16, bytes.size)
            font.position(offset); font.put(bytes); offset += bytes.size
        }
        // The instance is wght 700, the weight class is 700, and the wght axis is renamed to the
        // alias D000.
        val out = ByteBuffer.wrap(SfntFontData.extract(font, 0, mapOf("wght" to 700f), 700, mapOf("wght" to "D000")))
        val directory = (0 until out.getShort(4).toInt()).associate { out.getInt(12 + it * 16) to out.getInt(20 + it * 16) }
        // DSIG is dropped from the output directory, and the other tables keep their order.
        assertEquals(listOf("OS/2", "STAT", "fvar", "head").map(::tag), directory.keys.toList())
        // The alias replaces the axis tag both in the fvar axis record and in the STAT design-axis
        // record.
        assertEquals(tag("D000"), out.getInt(directory.getValue(tag("fvar")) + 16))
        assertEquals(tag("D000"), out.getInt(directory.getValue(tag("STAT")) + 20))
        // usWeightClass takes the requested 700, and fsSelection changes from REGULAR 0x40 to BOLD
        // 0x20.
        assertEquals(700, out.getShort(directory.getValue(tag("OS/2")) + 4).toInt())
        assertEquals(0x20, out.getShort(directory.getValue(tag("OS/2")) + 62).toInt())
        // Offset 44 in head is macStyle, and 1 sets its bold bit.
        assertEquals(1, out.getShort(directory.getValue(tag("head")) + 44).toInt())
        // The whole file, summed as big-endian uint32 words modulo 2^32, must equal the sfnt
        // checksum constant, the value checkSumAdjustment in head is set to reach.
        val sum = (0 until out.limit() step 4).fold(0L) { total, at -> (total + (out.getInt(at).toLong() and 0xffffffffL)) and 0xffffffffL }
        assertEquals(0xB1B0AFBAL, sum)
        // A coordinate of 950 lies outside the axis range of 100 to 900. Leaving out the alias map
        // fails with its own message.
        assertTrue(runCatching { SfntFontData.extract(font, 0, mapOf("wght" to 950f), 700, mapOf("wght" to "D000")) }.exceptionOrNull() is IllegalArgumentException)
        assertEquals("Missing native variation alias", runCatching { SfntFontData.extract(font, 0, mapOf("wght" to 700f), 700) }.exceptionOrNull()?.message)
    }

    @Test
    fun pdfRuntimeNeedsArm64AndRefusesAWrongArchive() {
        val pdf = "nornelio/pdf_runtime"
        // Without an arm64-v8a ABI the runtime directory is refused. Once the ABI is set, the
        // directory exists but no runtime is installed yet.
        assertEquals("pdf_runtime", dart.call(pdf, "runtimeDirectory").errorCode)
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        val directory = File(dart.call(pdf, "runtimeDirectory").value as String)
        assertTrue(directory.isDirectory)
        assertNull(dart.call(pdf, "runtimePath").value)
        // An archive of 1024 zero bytes fails verification, and no version directory is left
        // behind.
        File(directory, PdfRuntimePlugin.packageSpec.archiveName).writeBytes(ByteArray(1024))
        val refused = dart.call(pdf, "installRuntime")
        assertEquals(DartSide.Reply(errorCode = "pdf_runtime", errorMessage = "PDF 阅读组件校验失败，请重新下载"), refused)
        assertFalse(File(directory, PdfRuntimePlugin.packageSpec.versionDirectory).exists())
        assertNull(dart.call(pdf, "runtimePath").value)
    }

    @Test
    fun verifiedRuntimeInstallsOnlyAnArchiveWhoseEntriesMatch() {
        val root = File(activity.noBackupFilesDir, "runtime")
        val library = "native code".toByteArray()
        // The spec names the archive, its size and hex SHA-256, the version directory v1, and one
        // library with its size and hash.
        fun spec(archive: ByteArray) = NativeRuntimePackage("r.zip", archive.size.toLong(), sha256(archive), "v1",
            listOf(NativeRuntimeLibrary("libr.so", library.size.toLong(), sha256(library))))
        fun install(vararg entries: Pair<String, ByteArray>): Result<File> {
            val archive = zip(*entries)
            File(root.apply { mkdirs() }, "r.zip").writeBytes(archive)
            return runCatching { PhotoStickerRuntime(root, spec(archive)).install() }
        }
        // The three failures are an unlisted extra library, a library with the same size but
        // changed bytes, and an archive without the library. After each one only the archive is
        // left in the root.
        assertEquals("贴纸组件包含无效文件", install("libr.so" to library, "extra.so" to library).exceptionOrNull()?.message)
        assertEquals("贴纸组件校验失败", install("libr.so" to "native codX".toByteArray()).exceptionOrNull()?.message)
        assertEquals("贴纸组件文件不完整", install("LICENSE" to library).exceptionOrNull()?.message)
        assertEquals(listOf("r.zip"), root.list()!!.toList())

        // An entry under licenses/ is tolerated. After success the root holds only v1 with the
        // archive removed, and the library is executable.
        val installed = install("libr.so" to library, "licenses/zlib" to library).getOrThrow()
        assertEquals(listOf("v1"), root.list()!!.toList())
        assertTrue(File(installed, "libr.so").canExecute())
        // prepareForLoad finds the installed directory even with a spec built from an empty
        // archive, so loading does not depend on the archive's size or hash.
        assertEquals(installed.canonicalFile, PhotoStickerRuntime(root, spec(ByteArray(0))).prepareForLoad())
    }

    @Test
    fun photoStickerRendersTheCutoutAndReportsItsRuntime() {
        val sticker = "nornelio/photo_sticker"
        // Without arm64-v8a the status call fails. With it, the status is false, and installing
        // with no archive fails verification.
        assertEquals("runtime", dart.call(sticker, "runtimeStatus").errorCode)
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        assertEquals(false, dart.call(sticker, "runtimeStatus").value)
        assertTrue(File(dart.call(sticker, "runtimeDirectory").value as String).isDirectory)
        assertEquals("贴纸组件校验失败，请重新下载", dart.call(sticker, "installRuntime").errorMessage)

        val cutout = File(activity.cacheDir, "cutout.png")
        // A solid red cutout of 200 by 100 pixels.
        cutout.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val output = File(activity.cacheDir, "sticker.png")
        fun render(vararg options: Pair<String, Any>): Bitmap {
            // The options are merged over the cutout and output paths. A successful render answers
            // an empty Reply and leaves a PNG at the output.
            val reply = dart.call(sticker, "render", mapOf("cutout" to cutout.path, "output" to output.path) + options)
            assertEquals(DartSide.Reply(), reply)
            return BitmapFactory.decodeFile(output.path)
        }
        fun Bitmap.size() = width to height
        // A quarter of the width, turned a quarter: 50x100 lies as 100x50; no outline adds nothing.
        assertEquals(100 to 50, render("cropRight" to 0.25, "outlineStyle" to "none", "rotationDegrees" to 90.0).size())
        // A solid ring 2.4 -> 2px wide pads two widths on each side; a shadow pads four.
        val ring = render("outlineStyle" to "solid", "outlineColor" to 0xff00ff00L, "outlineWidth" to 1.0)
        // Worked: a 2 px ring padded by two widths is 4 px on each side, so 200 + 8 = 208 and 100
        // + 8 = 108. The shadow pads 8 px on each side, giving 216 by 116.
        assertEquals(208 to 108, ring.size())
        // Green just outside the red photo, nothing in the margin's corner.
        assertEquals(listOf(Color.TRANSPARENT, Color.GREEN, Color.RED), listOf(ring.getPixel(0, 0), ring.getPixel(3, 54), ring.getPixel(104, 54)))
        assertEquals(216 to 116, render("outlineStyle" to "shadow", "outlineWidth" to 1.0).size())

        // A missing cutout is an input error, and an output path that cannot be written is a
        // render error. create without modelPath is an input error, and with a missing model file
        // it fails at the cutout step. Neither file is left behind.
        assertEquals("input", dart.call(sticker, "render", mapOf("output" to output.path)).errorCode)
        assertEquals("render", dart.call(sticker, "render", mapOf("cutout" to cutout.path, "output" to "/missing/sticker.png")).errorCode)
        val made = mapOf("source" to "/missing.jpg", "output" to output.path, "cutoutOutput" to cutout.path, "modelPath" to "/missing.onnx")
        assertEquals("input", dart.call(sticker, "create", made - "modelPath").errorCode)
        assertEquals("cutout", dart.call(sticker, "create", made).errorCode)
        assertFalse(output.exists() || cutout.exists())
        assertEquals(DartSide.Reply(), dart.call(sticker, "release"))
    }

    @Test
    fun mediaKeepsEncodedPhotosAndRefusesBadArguments() {
        val media = "nornelio/media"
        val limits = mapOf("maxDimension" to 1280, "targetBytes" to 100_000, "maxBytes" to 1_000_000)
        // This file holds PNG bytes under a .nornelio-image.jpg name. Both preparePhotoFile and
        // preparePhoto hand it back unchanged: the same path, the same bytes.
        val encoded = File(activity.cacheDir, "a.nornelio-image.jpg")
        encoded.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val target = File(activity.cacheDir, "b.webp").path
        assertEquals(encoded.path, dart.call(media, "preparePhotoFile", limits + mapOf("path" to encoded.path, "target" to target)).value)
        assertTrue((dart.call(media, "preparePhoto", limits + mapOf("bytes" to encoded.readBytes(), "name" to encoded.name)).value as ByteArray)
            .contentEquals(encoded.readBytes()))
        // Sixteen zero bytes that do not decode give null rather than an error.
        assertNull(dart.call(media, "preparePhoto", limits + mapOf("bytes" to ByteArray(16), "name" to "x.jpg")).value)
        // A 4000 by 3000 photo fits its long side to 1000, giving 1000 by 750. A 3000 by 9000
        // photo at 1:3 comes out 1440 by 4320, so its long side is not bounded by 1000.
        assertEquals(1000 to 750, PhotoUploadEncoder.photoSize(4000, 3000, 1000))
        assertEquals(1440 to 4320, PhotoUploadEncoder.photoSize(3000, 9000, 1000))

        // Each case is refused up front. They are a target equal to the source path, a missing
        // target, missing bytes, an empty path and no path at all.
        for ((method, arguments) in listOf(
            "preparePhotoFile" to mapOf("path" to target, "target" to target),
            "preparePhotoFile" to mapOf("path" to encoded.path),
            "preparePhoto" to mapOf("name" to "x.jpg"),
            "thumbnail" to mapOf("path" to ""),
            "compress" to emptyMap(),
        )) assertEquals(method, "invalid_arguments", dart.call(media, method, arguments).errorCode)
        // Missing limits fail the job on the worker rather than at the call.
        assertEquals("photo_compression_failed", dart.call(media, "preparePhoto", mapOf("bytes" to encoded.readBytes(), "name" to "x.jpg")).errorCode)
        // A thumbnail request that passes the argument check still fails in the job itself.
        assertEquals("thumbnail_failed", dart.call(media, "thumbnail", mapOf("path" to encoded.path)).errorCode)
        // A missing video fails with compression_failed and a readable message rather than an
        // argument error.
        assertEquals(DartSide.Reply(errorCode = "compression_failed", errorMessage = "视频文件不存在"), dart.call(media, "compress", mapOf("path" to "/missing.mp4")))
        assertTrue(dart.call(media, "unknown").notImplemented)
    }

    @Test
    fun gravityStreamsInGOnlyWithConsentASensorAndTheActivityInFront() {
        val gravity = "nornelio/gravity"
        // The first listen, made without consent, sends privacy_consent_required. After consent
        // but before a sensor exists, it sends sensor_unavailable. Only the third listen
        // registers.
        dart.call(gravity, "listen")
        assertTrue(PrivacyConsent.accept(activity))
        dart.call(gravity, "listen")
        val manager = activity.getSystemService(SensorManager::class.java)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(manager).addSensor(sensor)
        dart.call(gravity, "listen")
        // The readings are 0.5 g, 1 g and −1 g in m/s², using standard gravity 9.80665. Each is
        // sent as (−0.5, 1.0, 1.0): x and z flip sign, y is kept, and all are in g.
        fun tilt() = shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(4.903325f, 9.80665f, -9.80665f)).setTimestamp(1).build())
        tilt()
        // Pausing unregisters the listener, so the tilt made while paused sends nothing. Resuming
        // registers it again.
        controller.pause()
        assertTrue(shadowOf(manager).listeners.isEmpty())
        tilt()
        controller.resume()
        tilt()
        // cancel unregisters as well. Only the tilts made while both listening and resumed reach
        // Dart, which is two events.
        dart.call(gravity, "cancel")
        assertTrue(shadowOf(manager).listeners.isEmpty())
        tilt()
        val sent = dart.sent(gravity).map { it.method to it.arguments }
        assertEquals(listOf(
            "error" to listOf("privacy_consent_required", "请先阅读并同意隐私政策", null),
            "error" to listOf("sensor_unavailable", "此设备不支持重力感应，可用手指拨动物件", null),
            "event" to listOf(-0.5, 1.0, 1.0),
            "event" to listOf(-0.5, 1.0, 1.0),
        ), sent)
    }

    private companion object {
        const val READ_STEPS = "android.permission.health.READ_STEPS"

        /**
         * Lowercase hex of the SHA-256, the form NativeRuntimePackage is given here for the
         * archive and the library.
         */
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * Writes the entries in the given order into an in-memory zip and returns its bytes.
         */
        fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = java.io.ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() } }
        }.toByteArray()
    }
}
