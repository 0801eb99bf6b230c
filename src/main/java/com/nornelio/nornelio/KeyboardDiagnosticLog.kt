/*
 * Keeps a bounded log of keyboard diagnostic events as JSON lines in one file. record adds time
 * and process fields to each event and queues the write on a single daemon thread. Each write
 * rereads the file, trims the oldest lines to fit the caps and rewrites it atomically. report
 * reads on that same thread, so it sees every write queued before it.
 */
package com.nornelio.nornelio

import android.os.SystemClock
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class KeyboardDiagnosticLog(
    private val directory: File,
    private val appVersion: String,
) {
    /**
     * Each access builds a new AtomicFile over the same path.
     */
    private val file: AtomicFile
        get() = AtomicFile(File(directory, "keyboard.log"))
    /**
     * One worker thread with at most 64 waiting tasks keeps writes in order. AbortPolicy makes
     * execute throw when the queue is full.
     */
    private val writer = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(64),
        ThreadFactory { runnable -> Thread(runnable, "nornelio-keyboard-log").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )

    fun record(details: Map<String, Any?>) {
        try {
            val event = details + mapOf(
                "timestampMs" to System.currentTimeMillis(),
                "uptimeMs" to SystemClock.uptimeMillis(),
                "pid" to android.os.Process.myPid(),
                "appVersion" to appVersion,
            )
            writer.execute {
                runCatching { append(JSONObject(event).toString()) }
            }
        } catch (_: Exception) {
            // The event is dropped when the writer can't accept it.
        }
    }

    private fun append(entry: String) {
        // An entry that alone would break the byte cap is skipped, so the trimming loop below
        // always ends with the new entry kept.
        if (entry.toByteArray().size + 1 > MAX_BYTES) return
        directory.mkdirs()
        val events = read().lineSequence().filter(String::isNotBlank).toMutableList()
        events += entry
        // Each line counts its bytes plus one for its newline, matching the written form.
        var totalBytes = events.sumOf { it.toByteArray().size + 1 }
        while (events.size > MAX_EVENTS || totalBytes > MAX_BYTES) {
            val removed = events.removeAt(0)
            totalBytes -= removed.toByteArray().size + 1
        }
        val logFile = file
        val output = logFile.startWrite()
        try {
            output.write(events.joinToString(separator = "\n", postfix = "\n").toByteArray())
            logFile.finishWrite(output)
        } catch (error: Exception) {
            logFile.failWrite(output)
            throw error
        }
    }

    private fun read(): String = try {
        val logFile = file
        // A file over the cap is read as empty. Otherwise any text after the last newline, such as
        // a partial line, is cut off.
        if (logFile.baseFile.length() > MAX_BYTES) "" else logFile.openRead().bufferedReader().use { reader ->
            val text = reader.readText()
            text.substring(0, text.lastIndexOf('\n') + 1)
        }
    } catch (_: FileNotFoundException) {
        ""
    }

    fun report(): String = try {
        // Waits at most 3 seconds; a timeout, a rejection or a read error returns the fixed text
        // instead.
        writer.submit(Callable { read() }).get(3, TimeUnit.SECONDS)
    } catch (_: Exception) {
        "Android keyboard diagnostics unavailable\n"
    }

    internal fun close() {
        // Tasks already queued still run, but record calls after this are rejected and their
        // events dropped.
        writer.shutdown()
    }

    companion object {
        const val MAX_EVENTS = 128
        const val MAX_BYTES = 64 * 1024
    }
}
