/*
 * Recognizes text in an image with a PaddleOCR ONNX engine that is built on first use and runs on
 * one single-thread worker shared by every instance, so building the engine, recognition and
 * release never overlap. Each public call returns a Task on that worker. Recognition yields
 * geometric lines and boxed observations. When enabled and the amount rules ask for it, the code
 * crops the one ambiguous amount row, enlarges it threefold, reads it again and corrects that
 * line. After close, new work and work still in the queue fail, and the engine is released on the
 * worker after them.
 */
package com.nornelio.nornelio

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.paddle.ocr.EngineConfig
import com.paddle.ocr.PaddleOCRConfig
import com.paddle.ocr.engine.OCREngine
import com.paddle.ocr.util.OpenCVUtils
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil
import kotlin.math.floor

internal class AndroidPaymentOcr(context: Context) : AutoCloseable {
    private val context = context.applicationContext
    /**
     * Set only by close and checked both before queuing and again on the worker, so a task that
     * was queued before close still fails once it starts.
     */
    private val closed = AtomicBoolean()
    /**
     * Built lazily and cleared by close, and only read or written on the worker thread, which
     * keeps this unsynchronized field consistent.
     */
    private var paddle: OCREngine? = null

    fun warmUp(): Task<Unit> = Tasks.call(worker) {
        check(!closed.get()) { "文字识别器已关闭" }
        try {
            paddle()
            Unit
        } catch (error: LinkageError) {
            throw IllegalStateException("PaddleOCR 本地组件无法加载", error)
        }
    }

    fun process(bitmap: Bitmap, recoverAmounts: Boolean = true): Task<PaymentOcrResult> =
        submit { recognizePaddle(bitmap, recoverAmounts) }

    fun process(file: File, recoverAmounts: Boolean = true): Task<PaymentOcrResult> =
        submit {
            val bitmap = RecognitionBitmap.read(file)
            try {
                recognizePaddle(bitmap, recoverAmounts)
            } finally {
                // The decoded bitmap belongs to this call and is recycled even when recognition
                // throws.
                bitmap.recycle()
            }
        }

    private fun submit(
        recognize: () -> PaymentOcrResult,
    ): Task<PaymentOcrResult> {
        // Fails at once without queuing; the check repeats on the worker because close can happen
        // while the task waits.
        if (closed.get()) {
            return Tasks.forException(IllegalStateException("文字识别器已关闭"))
        }
        return Tasks.call(worker) {
            check(!closed.get()) { "文字识别器已关闭" }
            try {
                recognize()
            } catch (error: LinkageError) {
                throw IllegalStateException("PaddleOCR 本地组件无法加载", error)
            }
        }
    }

    /**
     * Returns the cached engine or, on first use, points the ONNX Runtime native path at the app's
     * library directory, requires OpenCV init to succeed and then builds the engine.
     */
    private fun paddle(): OCREngine = paddle ?: run {
        System.setProperty("onnxruntime.native.path", context.applicationInfo.nativeLibraryDir)
        check(OpenCVUtils.init(context)) {
            "PaddleOCR 图像组件无法加载"
        }

        OCREngine(
            context = context,
            config = PaddleOCRConfig(
                detLimitSideLen = 1_920,
                detLimitType = "max",
                recRegionWidth = 1_920,
                detDbThresh = 0.20f,
                detBoxThresh = 0.40f,
                detUnclipRatio = 1.4f,
                clsThreshold = 0.0f,
                recBatchNum = 1,
            ),
            engineConfig = EngineConfig(numThreads = 4),
            detModel = "paddle_ocr/v6_tiny/det/inference.onnx",
            recModel = "paddle_ocr/v6_tiny/rec/inference.onnx",
            recConfig = "paddle_ocr/v6_tiny/rec/inference.yml",
        ).also { paddle = it }
    }

    private fun recognizePaddle(
        bitmap: Bitmap,
        recoverAmounts: Boolean,
    ): PaymentOcrResult {
        // Blank results are dropped, and each box becomes an axis-aligned rectangle by flooring
        // the minimum and ceiling the maximum coordinates, so x values 10.4 and 55.7 give left 10
        // and right 56.
        val observations = paddle().run(bitmap).results
            .filter { it.text.isNotBlank() }
            .map { result ->
                val points = result.box.points
                PaymentOcrObservation(
                    text = result.text,
                    left = floor(points.minOf { it.x }).toInt(),
                    top = floor(points.minOf { it.y }).toInt(),
                    right = ceil(points.maxOf { it.x }).toInt(),
                    bottom = ceil(points.maxOf { it.y }).toInt(),
                    confidence = result.confidence,
                )
            }
        val lines = PaymentOcrGeometry.observations(observations)
        val baseline = PaymentOcrResult(
            rawText = lines.joinToString("\n"),
            observations = observations,
            lines = lines,
            engine = ENGINE_NAME,
        )
        if (!recoverAmounts || !PaymentOcrAmountRecovery.needsRecovery(baseline.rawText)) return baseline

        val ambiguous = observations.filter {
            PaymentOcrAmountRecovery.hasAmbiguousTotal(it.text)
        }
        // With zero or several ambiguous candidates there is no single row to read again, so every
        // line goes through the unresolved path.
        if (ambiguous.size != 1) return recognizePaddleUnresolved(baseline, lines)

        val target = ambiguous.single()
        // Pads the row by half its height, at least 1 pixel: a box from y 100 to 140 gives a
        // margin of 20 and a full-width crop of rows 80 to 160, which is enlarged to 240 rows.
        val margin = maxOf(target.bottom - target.top, 2) / 2
        val cropTop = (target.top - margin).coerceIn(0, bitmap.height - 1)
        val cropBottom = (target.bottom + margin).coerceIn(cropTop + 1, bitmap.height)
        val crop = Bitmap.createBitmap(
            bitmap,
            0,
            cropTop,
            bitmap.width,
            cropBottom - cropTop,
        )
        val enlarged = try {
            Bitmap.createScaledBitmap(crop, crop.width * 3, crop.height * 3, true)
        } finally {
            // createBitmap can return the source itself, so the identity check keeps the caller's
            // image from being recycled.
            if (crop !== bitmap) crop.recycle()
        }
        val recovered = try {
            paddle().run(enlarged).results.joinToString("\n") { it.text }
        } catch (_: Exception) {
            null
        } finally {
            if (enlarged !== bitmap) enlarged.recycle()
        }

        val correctedTargetText = PaymentOcrAmountRecovery.correctedLine(target.text, recovered)
        val correctedObservations = observations.map { observation ->
            if (observation === target) observation.copy(text = correctedTargetText) else observation
        }
        val correctedLines = PaymentOcrGeometry.observations(correctedObservations)
        // Only lines and status change, while rawText and observations stay uncorrected; the
        // status stays unresolved while the corrected line still carries the review marker.
        return baseline.copy(
            lines = correctedLines,
            status = if (correctedTargetText.contains("[金额待核对]")) {
                "unresolved"
            } else {
                "recovered"
            },
        )
    }

    private fun recognizePaddleUnresolved(
        baseline: PaymentOcrResult,
        lines: List<String>,
    ): PaymentOcrResult {
        return baseline.copy(
            lines = lines.map { PaymentOcrAmountRecovery.correctedLine(it, null) },
            status = "unresolved",
        )
    }

    override fun close() {
        // Only the first close schedules the release; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        // Release the native engine on the worker thread that uses it.
        worker.execute {
            try {
                paddle?.release()
            } finally {
                paddle = null
            }
        }
    }

    companion object {
        const val ENGINE_NAME = "paddleocr-v6-tiny-onnx"

        /**
         * The thread is a daemon, so it does not keep the process alive, and all instances share
         * it.
         */
        private val worker: ExecutorService = Executors.newSingleThreadExecutor { command ->
            Thread(command, "nornelio-payment-ocr")
                .apply { isDaemon = true }
        }
    }
}
