/*
 * Handles Flutter method calls that prepare photos, extract video thumbnails and compress videos.
 * Arguments are checked on the calling thread, and the heavy work is then queued on the worker
 * handler. Both photo calls pass bytes to PhotoUploadEncoder, and the file variant writes a new
 * result through a ".part" file that is then renamed. Compression starts a Transcoder job whose
 * listener, timeout and dispose cleanup all run on the worker looper, so the export and
 * exportTarget fields are only touched from that thread. At most one compression can be in flight
 * at once.
 */
package com.nornelio.nornelio

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.Future
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Serves the "nornelio/media" channel. Every job runs in order on one background thread, and
 * replies are posted back to the main looper because Flutter expects method results there.
 */
class MediaWorkerPlugin(
    context: Context,
    messenger: BinaryMessenger
) {
    /**
     * Holds compressed video outputs and is also passed to PhotoUploadEncoder.
     */
    private val cache = context.applicationContext.cacheDir
    private val thread = HandlerThread("nornelio.media", Process.THREAD_PRIORITY_BACKGROUND)
    private val worker: Handler
    private val main = Handler(Looper.getMainLooper())
    private val channel = MethodChannel(messenger, "nornelio/media")
    /**
     * Handle of the running transcode; a non-null value makes compress refuse new work.
     */
    private var export: Future<Void>? = null
    /**
     * Output file of the running transcode, which dispose deletes if the job is still open.
     */
    private var exportTarget: File? = null

    init {
        thread.start()
        worker = Handler(thread.looper)
        channel.setMethodCallHandler { call, result ->
            if (call.method == "preparePhotoFile") {
                val source = call.argument<String>("path")
                val target = call.argument<String>("target")
                // An equal source and target is rejected, because the rename would replace the
                // file being read.
                if (source.isNullOrEmpty() || target.isNullOrEmpty() || source == target) {
                    result.error("invalid_arguments", null, null)
                    return@setMethodCallHandler
                }
                worker.post {
                    // The encoded photo is written next to the target first and moved into place afterwards.
                    val partial = File("$target.part")
                    // The saved priority is restored in finally, so later jobs on this shared
                    // thread do not stay at the lowest priority.
                    val priority = Process.getThreadPriority(Process.myTid())
                    try {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST)
                        val original = File(source).readBytes()
                        val prepared = PhotoUploadEncoder.prepare(
                            original,
                            File(source).name,
                            cache,
                            requireNotNull(call.argument<Number>("maxDimension")).toInt(),
                            requireNotNull(call.argument<Number>("targetBytes")).toInt(),
                            requireNotNull(call.argument<Number>("maxBytes")).toInt()
                        )
                        // A null result is passed through. The very same array instance, checked
                        // by identity and not by content, means the source is returned unchanged
                        // and nothing is written. Any other array is written out.
                        val output = when {
                            prepared == null -> null
                            prepared === original -> source
                            else -> {
                                FileOutputStream(partial).use {
                                    it.write(prepared)
                                    // The bytes are synced to disk before the rename, so the
                                    // target path never points at data still in buffers.
                                    it.fd.sync()
                                }
                                // renameTo reports failure by returning false, so it is turned
                                // into an exception that reaches the catch and removes the partial
                                // file.
                                if (!partial.renameTo(File(target))) {
                                    throw IllegalStateException("无法保存压缩照片")
                                }
                                target
                            }
                        }
                        main.post { result.success(output) }
                    } catch (error: Exception) {
                        // Leftover partial output is removed; this does nothing if the file was
                        // never created.
                        partial.delete()
                        main.post {
                            result.error(
                                "photo_compression_failed",
                                error.localizedMessage,
                                null
                            )
                        }
                    } finally {
                        Process.setThreadPriority(priority)
                    }
                }
                return@setMethodCallHandler
            }
            if (call.method == "preparePhoto") {
                // The in-memory variant returns the encoder output straight to Dart and writes
                // nothing itself.
                val bytes = call.argument<ByteArray>("bytes")
                val name = call.argument<String>("name")
                if (bytes == null || name == null) {
                    result.error("invalid_arguments", null, null)
                    return@setMethodCallHandler
                }
                worker.post {
                    try {
                        val output = PhotoUploadEncoder.prepare(
                            bytes,
                            name,
                            cache,
                            requireNotNull(call.argument<Number>("maxDimension")).toInt(),
                            requireNotNull(call.argument<Number>("targetBytes")).toInt(),
                            requireNotNull(call.argument<Number>("maxBytes")).toInt()
                        )
                        main.post { result.success(output) }
                    } catch (error: Exception) {
                        main.post {
                            result.error(
                                "photo_compression_failed",
                                error.localizedMessage,
                                null
                            )
                        }
                    }
                }
                return@setMethodCallHandler
            }
            // Unknown methods get notImplemented before the path is checked, even though it is
            // read first.
            val source = call.argument<String>("path")
            if (call.method != "thumbnail" && call.method != "compress") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            if (source.isNullOrEmpty()) {
                result.error("invalid_arguments", null, null)
                return@setMethodCallHandler
            }
            worker.post {
                try {
                    if (call.method == "thumbnail") {
                        val output = thumbnail(source)
                        main.post { result.success(output) }
                    } else {
                        // compress replies on its own through finish; only its precondition
                        // failures are thrown out to this catch.
                        compress(source, result)
                    }
                } catch (error: Exception) {
                    val code = if (call.method == "thumbnail") {
                        "thumbnail_failed"
                    } else {
                        "compression_failed"
                    }
                    main.post { result.error(code, error.localizedMessage, null) }
                }
            }
        }
    }

    /**
     * Takes the sync frame nearest time 0, caps the longest side at 720 pixels and encodes it as
     * JPEG at quality 70.
     */
    private fun thumbnail(path: String): ByteArray {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            // Missing or non-numeric metadata becomes 0, which skips the scaled-frame call and
            // decodes at full size.
            val sourceWidth = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
            )?.toIntOrNull() ?: 0
            val sourceHeight = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
            )?.toIntOrNull() ?: 0
            val source =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && max(sourceWidth, sourceHeight) > 720) {
                    val scale = 720.0 / max(sourceWidth, sourceHeight)
                    retriever.getScaledFrameAtTime(
                        0,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        max(1, (sourceWidth * scale).roundToInt()),
                        max(1, (sourceHeight * scale).roundToInt())
                    )
                } else {
                    retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } ?: throw IllegalArgumentException("无法读取视频封面")
            // The second cap covers older APIs, missing metadata, or a decoder that returns a
            // larger frame. For example, a 3840x2160 frame becomes 720x405.
            val bitmap = if (max(source.width, source.height) > 720) {
                val scale = 720.0 / max(source.width, source.height)
                val scaled = try {
                    Bitmap.createScaledBitmap(
                        source,
                        max(1, (source.width * scale).roundToInt()),
                        max(1, (source.height * scale).roundToInt()),
                        true
                    )
                } catch (error: Throwable) {
                    // The source is recycled before rethrowing, and the outer finally still
                    // releases the retriever.
                    source.recycle()
                    throw error
                }
                // createScaledBitmap can return the same instance when the size does not change,
                // and recycling it would destroy the bitmap about to be encoded.
                if (scaled !== source) source.recycle()
                scaled
            } else source
            try {
                return ByteArrayOutputStream().use {
                    // A false return from compress throws and is reported as thumbnail_failed; the
                    // bitmap is recycled either way.
                    check(bitmap.compress(Bitmap.CompressFormat.JPEG, 70, it))
                    it.toByteArray()
                }
            } finally {
                bitmap.recycle()
            }
        } finally {
            retriever.release()
        }
    }

    /**
     * Runs on the worker thread and replies exactly once through finish.
     */
    private fun compress(path: String, result: MethodChannel.Result) {
        // A second request fails with compression_failed while the first job continues.
        check(export == null) { "正在处理另一个视频" }
        require(File(path).isFile) { "视频文件不存在" }
        // The random name keeps successive outputs from overwriting each other in the cache.
        val output = File(cache, "nornelio-compressed-${UUID.randomUUID()}.mp4")
        exportTarget = output
        // lateinit lets finish refer to the timeout before it is assigned. finish is only called
        // after the Runnable below exists.
        lateinit var timeout: Runnable
        // A plain flag is enough because every caller of finish runs on the worker looper.
        var finished = false
        // Reports the outcome once, whichever of completion, failure or timeout comes first.
        fun finish(error: String?) {
            if (finished) return
            finished = true
            // The pending timeout is removed and export is cleared, so the next compress call
            // passes the busy check.
            worker.removeCallbacks(timeout)
            export = null
            exportTarget = null
            // Failed output is deleted, and a successful file is left for Dart to use.
            if (error != null) output.delete()
            main.post {
                if (error == null) result.success(output.path)
                else result.error("compression_failed", error, null)
            }
        }
        timeout = Runnable {
            // After cancelling, any later listener callback is ignored, because finished is
            // already set.
            export?.cancel(true)
            finish("视频处理超时")
        }
        try {
            export = Transcoder.into(output.path)
                .addDataSource(path)
                .setVideoTrackStrategy(
                    DefaultVideoStrategy.atMost(1080, 1920).build()
                )
                .setAudioTrackStrategy(
                    DefaultAudioStrategy.builder().channels(-1).sampleRate(-1).build()
                )
                .setListenerHandler(worker)
                .setListener(object : TranscoderListener {
                    override fun onTranscodeProgress(progress: Double) = Unit
                    override fun onTranscodeCompleted(successCode: Int) = finish(null)
                    override fun onTranscodeCanceled() = finish("视频处理已取消")
                    override fun onTranscodeFailed(exception: Throwable) =
                        finish(exception.localizedMessage ?: "视频处理失败")
                })
                .transcode()
            // The timeout is 170,000 ms, or 170 seconds, counted from when transcode() returns its
            // future.
            worker.postDelayed(timeout, 170_000)
        } catch (error: Exception) {
            // Synchronous setup failures go through finish, so cleanup and the reply follow the
            // same path as listener failures.
            finish(error.localizedMessage ?: "视频处理失败")
        }
    }

    /**
     * Detaches the handler at once, then queues cleanup behind pending work. quitSafely drops
     * delayed messages such as a pending timeout.
     */
    fun dispose() {
        channel.setMethodCallHandler(null)
        worker.post {
            export?.cancel(true)
            exportTarget?.delete()
            exportTarget = null
            export = null
            thread.quitSafely()
        }
    }
}
