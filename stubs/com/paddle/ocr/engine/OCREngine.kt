// Replacement for the PaddleOCR Android library (not served by any registry). Recognition is
// handed to Debian's `tesseract` (tesseract-ocr, tesseract-ocr-chi-sim): the bitmap is written as
// a PPM file, tesseract's TSV output is read back, and each text line it finds becomes one result
// with its box and mean word confidence (0..1). The model file names are kept but not read.
package com.paddle.ocr.engine

import android.content.Context
import android.graphics.Bitmap
import com.paddle.ocr.EngineConfig
import com.paddle.ocr.PaddleOCRConfig
import java.io.File
import java.util.concurrent.TimeUnit

data class Point(val x: Float, val y: Float)

data class Box(val points: List<Point>)

data class OCRResult(val text: String, val confidence: Float, val box: Box)

data class OCROutput(val results: List<OCRResult>)

class OCREngine(
    context: Context,
    config: PaddleOCRConfig,
    private val engineConfig: EngineConfig,
    detModel: String,
    recModel: String,
    recConfig: String,
) {
    private val workDirectory = File(context.cacheDir, "ocr-engine")

    fun run(bitmap: Bitmap): OCROutput {
        workDirectory.mkdirs()
        val image = File.createTempFile("page", ".ppm", workDirectory)
        try {
            writePpm(bitmap, image)
            val process = ProcessBuilder(
                System.getProperty("nornelio.tesseract", "tesseract"), image.path, "stdout",
                "-l", "chi_sim+eng", "--psm", "3", "tsv",
            ).redirectError(ProcessBuilder.Redirect.DISCARD)
                .apply { environment()["OMP_THREAD_LIMIT"] = engineConfig.numThreads.toString() }
                .start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "tesseract failed" }
            return OCROutput(lines(output))
        } finally {
            image.delete()
        }
    }

    fun release() = Unit

    private fun writePpm(bitmap: Bitmap, file: File) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val body = ByteArray(pixels.size * 3)
        pixels.forEachIndexed { index, color ->
            // Transparent pixels are laid over white, as a screen shows them.
            val alpha = color ushr 24
            fun channel(shift: Int) = ((color shr shift and 0xFF) * alpha + 255 * (255 - alpha)) / 255
            body[index * 3] = channel(16).toByte()
            body[index * 3 + 1] = channel(8).toByte()
            body[index * 3 + 2] = channel(0).toByte()
        }
        file.outputStream().buffered().use {
            it.write("P6\n${bitmap.width} ${bitmap.height}\n255\n".toByteArray())
            it.write(body)
        }
    }

    /** Groups TSV word rows (level 5) by block, paragraph and line. */
    private fun lines(tsv: String): List<OCRResult> = tsv.lineSequence().drop(1)
        .map { it.split('\t') }
        .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() && (it[10].toFloatOrNull() ?: -1f) >= 0f }
        .groupBy { Triple(it[2], it[3], it[4]) }
        .values.map { words ->
            val left = words.minOf { it[6].toInt() }
            val top = words.minOf { it[7].toInt() }
            val right = words.maxOf { it[6].toInt() + it[8].toInt() }
            val bottom = words.maxOf { it[7].toInt() + it[9].toInt() }
            val text = words.map { it[11] }.reduce { line, word ->
                // Chinese is written without spaces; tesseract splits it into words all the same.
                if (line.last().isCjk() && word.first().isCjk()) line + word else "$line $word"
            }
            OCRResult(
                text = text,
                confidence = words.map { it[10].toFloat() }.average().toFloat() / 100f,
                box = Box(listOf(
                    Point(left.toFloat(), top.toFloat()), Point(right.toFloat(), top.toFloat()),
                    Point(right.toFloat(), bottom.toFloat()), Point(left.toFloat(), bottom.toFloat()),
                )),
            )
        }

    private fun Char.isCjk() = this in '\u3400'..'\u9fff' || this in '\uff00'..'\uffef' || this in '\u3000'..'\u303f'
}
