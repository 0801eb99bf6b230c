/*
 * Bridges a Flutter method channel to on-device sticker making. A photo is decoded and shrunk,
 * then run through an ONNX segmentation model at 320×320; the resulting mask cuts the subject out,
 * which is saved as a PNG and drawn into a finished sticker by PhotoStickerRenderer. Apart from
 * argument checks, every request runs on one background thread, so the cached model session is
 * only touched from that thread, and each reply is posted back to the main looper. "render"
 * redraws a saved cutout with new crop, outline and rotation, and "release" closes the session so
 * the next "create" loads it again.
 */
package com.nornelio.nornelio

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.nio.FloatBuffer
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Constructing an instance registers the channel handler at once.
 */
class PhotoStickerProcessor(
    private val context: Context,
    messenger: BinaryMessenger,
) {
    /**
     * One thread runs every request in order, so a render never overlaps a create and the session
     * field needs no locking.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Replies go through this handler because MethodChannel results must be delivered on the
     * platform main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val runtime = PhotoStickerRuntime(File(context.noBackupFilesDir, "photo_sticker_runtime"))
    // The native libraries are loaded from the prepared runtime directory.
    private val environment by lazy {
        // The property has to be set before getEnvironment, because that call loads the native
        // library; the block runs on first access, from model() or predict() on the worker.
        System.setProperty("onnxruntime.native.path", runtime.prepareForLoad().path)
        OrtEnvironment.getEnvironment()
    }
    /**
     * Null until the first create, and set back to null by release or after an out-of-memory
     * error, so the next create reloads the model.
     */
    private var session: OrtSession? = null

    init {
        val channel = MethodChannel(messenger, "nornelio/photo_sticker")
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "runtimeStatus" -> worker.execute {
                    try {
                        // Only 64-bit ARM devices are accepted; on other ABIs require throws and
                        // its message is returned as a runtime error.
                        require("arm64-v8a" in Build.SUPPORTED_ABIS) { "当前设备暂不支持照片贴纸组件" }
                        val status = runtime.isReady()
                        main.post { result.success(status) }
                    } catch (error: Exception) {
                        main.post { result.error("runtime", error.message ?: "贴纸组件准备失败", null) }
                    }
                }
                "runtimeDirectory" -> worker.execute {
                    try {
                        require("arm64-v8a" in Build.SUPPORTED_ABIS) { "当前设备暂不支持照片贴纸组件" }
                        // Creates the directory if needed, so the canonical path that is returned
                        // points to an existing folder.
                        runtime.root.mkdirs()
                        val path = runtime.root.canonicalPath
                        main.post { result.success(path) }
                    } catch (error: Exception) {
                        main.post { result.error("runtime", error.message ?: "贴纸组件准备失败", null) }
                    }
                }
                "installRuntime" -> worker.execute {
                    try {
                        require("arm64-v8a" in Build.SUPPORTED_ABIS) { "当前设备暂不支持照片贴纸组件" }
                        val path = runtime.install().path
                        main.post { result.success(path) }
                    } catch (error: Exception) {
                        main.post { result.error("runtime", error.message ?: "贴纸组件准备失败", null) }
                    }
                }
                "create" -> {
                    // The four paths are checked on the main thread, so a missing one is answered
                    // at once with an input error and nothing is queued.
                    val source = call.argument<String>("source") ?: return@setMethodCallHandler result.error("input", "图片路径无效", null)
                    val output = call.argument<String>("output") ?: return@setMethodCallHandler result.error("input", "图片路径无效", null)
                    val cutoutOutput = call.argument<String>("cutoutOutput") ?: return@setMethodCallHandler result.error("input", "图片路径无效", null)
                    val modelPath = call.argument<String>("modelPath") ?: return@setMethodCallHandler result.error("input", "图片路径无效", null)
                    worker.execute {
                        try {
                            process(source, output, cutoutOutput, modelPath)
                            main.post { result.success(null) }
                        } catch (error: Exception) {
                            Log.e("PhotoSticker", "sticker processing failed", error)
                            // Partly written files are deleted so a failed create leaves no stale
                            // sticker or cutout behind.
                            File(output).delete()
                            File(cutoutOutput).delete()
                            main.post { result.error("cutout", error.message ?: "贴纸生成失败", null) }
                        } catch (error: OutOfMemoryError) {
                            session?.close()
                            session = null
                            File(output).delete()
                            File(cutoutOutput).delete()
                            main.post { result.error("memory", "可用内存不足，请关闭其他应用后重试", null) }
                        } catch (error: LinkageError) {
                            Log.e("PhotoSticker", "runtime loading failed", error)
                            File(output).delete()
                            File(cutoutOutput).delete()
                            main.post { result.error("runtime", "贴纸组件加载失败，请重启应用后重试", null) }
                        }
                    }
                }
                "render" -> {
                    val cutout = call.argument<String>("cutout") ?: return@setMethodCallHandler result.error("input", "贴纸路径无效", null)
                    val output = call.argument<String>("output") ?: return@setMethodCallHandler result.error("input", "贴纸路径无效", null)
                    worker.execute {
                        try {
                            render(
                                cutout, output,
                                call.argument<Double>("cropLeft") ?: 0.0,
                                call.argument<Double>("cropTop") ?: 0.0,
                                call.argument<Double>("cropRight") ?: 1.0,
                                call.argument<Double>("cropBottom") ?: 1.0,
                                call.argument<String>("outlineStyle") ?: "solid",
                                (call.argument<Number>("outlineColor")?.toLong() ?: 0xffffffffL).toInt(),
                                call.argument<Double>("outlineWidth") ?: 1.0,
                                call.argument<Double>("rotationDegrees") ?: 0.0,
                            )
                            main.post { result.success(null) }
                        } catch (error: Exception) {
                            Log.e("PhotoSticker", "sticker render failed", error)
                            main.post { result.error("render", error.message ?: "贴纸渲染失败", null) }
                        } catch (error: OutOfMemoryError) {
                            main.post { result.error("memory", "可用内存不足，请关闭其他应用后重试", null) }
                        }
                    }
                }
                "release" -> {
                    // Closing on the worker makes it wait behind any create still using the
                    // session.
                    worker.execute {
                        session?.close()
                        session = null
                        main.post { result.success(null) }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun model(modelPath: String): OrtSession {
        // Once a session exists it is returned for any modelPath, so switching to another model
        // needs a release first.
        session?.let { return it }
        val modelFile = File(modelPath)
        Log.i("PhotoSticker", "loading model: ${modelFile.length()} bytes")
        val model = modelFile.inputStream().use { it.readBytes() }
        // Uses four threads inside an operator and one across operators; the options object is
        // closed once the session has been built from the model bytes.
        return OrtSession.SessionOptions().use { it.setIntraOpNumThreads(4); it.setInterOpNumThreads(1); environment.createSession(model, it) }.also { session = it }
    }

    private fun decode(source: String): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法读取这张照片" }
        var sample = 1
        // Doubles the sample size until the longer side fits in 2048; for a 6000×4000 photo, 6000
        // and 3000 are too large, so sample becomes 4 and the decoder returns about 1500×1000.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        val bitmap = BitmapFactory.decodeFile(source, BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }) ?: error("无法读取这张照片")
        val exif = ExifInterface(source)
        val matrix = Matrix().apply {
            // A mirror flip is applied before the rotation, so the bitmap matches the EXIF
            // orientation.
            if (exif.isFlipped) postScale(-1f, 1f)
            postRotate(exif.rotationDegrees.toFloat())
        }
        // createBitmap may return the same object, so the source is recycled only when a new
        // bitmap was made.
        val oriented = if (matrix.isIdentity) bitmap else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true).also {
            if (it != bitmap) bitmap.recycle()
        }
        // Caps the longer side at 1280; continuing the example, 1280/1500 gives 0.853 and a
        // 1280×853 bitmap, while smaller images keep their size.
        val scale = min(1f, 1280f / max(oriented.width, oriented.height))
        return if (scale >= 1f) oriented else Bitmap.createScaledBitmap(
            oriented,
            max(1, (oriented.width * scale).roundToInt()),
            max(1, (oriented.height * scale).roundToInt()),
            true,
        ).also { if (it != oriented) oriented.recycle() }
    }

    private fun process(source: String, output: String, cutoutOutput: String, modelPath: String) {
        // Every intermediate bitmap is collected here and recycled in the finally block, whether
        // processing succeeds or throws.
        val recycled = mutableListOf<Bitmap>()
        try {
            val decoded = decode(source)
            recycled += decoded
            // The model takes a 320×320 square, so the photo is stretched regardless of aspect
            // ratio; the mask is stretched back to the decoded size below.
            val resized = Bitmap.createScaledBitmap(decoded, 320, 320, true)
            recycled += resized
            val rgb = IntArray(320 * 320).also { resized.getPixels(it, 0, 320, 0, 0, 320, 320) }
            val active = model(modelPath)
            // A null result from normalize is treated as no usable subject and reported as an
            // error.
            var alpha = PhotoStickerMask.normalize(predict(active, rgb))
                ?: error("没有找到清晰主体，请选择主体更突出的一张照片")
            // A second, gamma-corrected pass is merged into the mask when the mask helper asks for it.
            val gamma = PhotoStickerMask.shadowGamma(rgb)
            if (gamma < 1f) PhotoStickerMask.normalize(predict(active, rgb, gamma))?.let { alpha = PhotoStickerMask.merge(alpha, it, 320) }
            // Each mask value becomes the alpha of a white pixel, clamped to 0..255; 0.5 becomes
            // 128.
            val mask = IntArray(alpha.size) { Color.argb((alpha[it] * 255f).roundToInt().coerceIn(0, 255), 255, 255, 255) }
            val maskBitmap = Bitmap.createBitmap(mask, 320, 320, Bitmap.Config.ARGB_8888)
            recycled += maskBitmap
            // Undoes the square stretch, for example from 320×320 back to 1280×853, with filtering
            // to smooth the mask edges.
            val fullMask = Bitmap.createScaledBitmap(maskBitmap, decoded.width, decoded.height, true)
            recycled += fullMask
            val composite = Bitmap.createBitmap(decoded.width, decoded.height, Bitmap.Config.ARGB_8888)
            recycled += composite
            val canvas = Canvas(composite)
            canvas.drawBitmap(decoded, 0f, 0f, null)
            // DST_IN keeps the photo's colours and multiplies their alpha by the mask's alpha,
            // leaving only the subject visible.
            canvas.drawBitmap(fullMask, 0f, 0f, Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) })
            val pixels = IntArray(decoded.width * decoded.height).also { composite.getPixels(it, 0, decoded.width, 0, 0, decoded.width, decoded.height) }
            // Bounding box of the pixels whose alpha exceeds the threshold.
            var left = decoded.width
            var top = decoded.height
            var right = -1
            var bottom = -1
            // Pixels with alpha of 32 or less count as background, so faint mask fringes do not
            // widen the crop.
            for (y in 0 until decoded.height) for (x in 0 until decoded.width) if (Color.alpha(pixels[y * decoded.width + x]) > 32) {
                left = min(left, x)
                top = min(top, y)
                right = max(right, x)
                bottom = max(bottom, y)
            }
            // If no pixel passed, right stays -1 and left stays at the width, so no cutout is
            // made.
            if (right < left || bottom < top) throw IllegalArgumentException("没有找到清晰主体")
            // createBitmap can return composite itself when the box covers the whole image, which
            // is why the finally block calls distinct before recycling.
            val cutout = Bitmap.createBitmap(composite, left, top, right - left + 1, bottom - top + 1)
            recycled += cutout
            // require turns a failed PNG encode into an exception, so the create handler deletes
            // both outputs.
            FileOutputStream(File(cutoutOutput)).use { require(cutout.compress(Bitmap.CompressFormat.PNG, 100, it)) }
            // The first sticker uses the full crop and a solid white outline of width 1, with no
            // rotation argument.
            PhotoStickerRenderer.render(cutout, output, 0f, 0f, 1f, 1f, "solid", Color.WHITE, 1f)
        } finally {
            recycled.distinct().forEach { if (!it.isRecycled) it.recycle() }
        }
    }

    private fun predict(active: OrtSession, rgb: IntArray, gamma: Float = 1f): FloatArray {
        val values = PhotoStickerMask.tensor(rgb, gamma)
        // The shape 1×3×320×320 is one image with three colour planes; use closes the native
        // tensor after the run.
        return OnnxTensor.createTensor(environment, FloatBuffer.wrap(values), longArrayOf(1, 3, 320, 320)).use { input ->
            active.run(mapOf(active.inputNames.first() to input)).use {
                FloatArray(rgb.size).also { output ->
                    ((it.get(0) as OnnxTensor).floatBuffer).get(output)
                }
            }
        }
    }

    private fun render(
        cutout: String,
        output: String,
        cropLeft: Double,
        cropTop: Double,
        cropRight: Double,
        cropBottom: Double,
        outlineStyle: String,
        outlineColor: Int,
        outlineWidth: Double,
        rotationDegrees: Double,
    ) {
        // decodeFile returns null for a missing or unreadable cutout, and that becomes an error.
        val bitmap = BitmapFactory.decodeFile(cutout) ?: error("无法读取贴纸素材")
        try {
            PhotoStickerRenderer.render(bitmap, output, cropLeft.toFloat(), cropTop.toFloat(), cropRight.toFloat(), cropBottom.toFloat(), outlineStyle, outlineColor, outlineWidth.toFloat(), rotationDegrees.toFloat())
        } finally {
            // The decoded cutout is always recycled, whether rendering succeeds or fails.
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }
}
