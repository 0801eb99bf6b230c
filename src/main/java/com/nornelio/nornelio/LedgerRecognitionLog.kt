/*
 * Keeps a bounded log of JSON-line diagnostic events about ledger recognition, holding at most
 * `MAX_EVENTS` lines and `MAX_BYTES` bytes. `record` builds each event on the caller's thread,
 * then queues it on one daemon executor. On that thread, optional lazy details are collected and
 * `append` rewrites the whole file through a temporary file, dropping the oldest lines. `report`
 * reads the file through the same executor, so it sees writes queued before it. Errors in
 * recording or writing are swallowed. `fileFingerprint` gives a file's size and SHA-256 hex
 * digest.
 */
package com.nornelio.nornelio

import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class LedgerRecognitionLog(
    private val directory: File,
    private val appVersion: String,
) {
    /**
     * One thread runs every append and report in order, so the read-modify-rewrite of the file
     * never overlaps itself, and being a daemon it does not keep the process alive.
     */
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "nornelio-ledger-diagnostics").apply { isDaemon = true }
    }

    fun record(
        captureId: String,
        source: String,
        stage: String,
        text: String? = null,
        details: Map<String, Any?> = emptyMap(),
        collectDetails: (() -> Map<String, Any?>)? = null,
    ) {
        @Suppress("TooGenericExceptionCaught")
        try {
            // Built on the caller's thread with the current time, so the timestamp reflects when
            // record was called, not when the write runs.
            val event = linkedMapOf<String, Any?>(
                KEY_EVENT to EVENT_NAME,
                KEY_TIMESTAMP to System.currentTimeMillis(),
                KEY_CAPTURE to captureId,
                KEY_SOURCE to source,
                KEY_STAGE to stage,
                KEY_APP to appVersion,
                KEY_PLATFORM to PLATFORM_ANDROID,
                KEY_DETAILS to details,
            )
            if (text != null) {
                // A 30000-character text keeps its first 24000 characters, with textLength 30000
                // and textTruncated true.
                event[KEY_TEXT] = text.take(MAX_TEXT_LENGTH)
                event[KEY_TEXT_LENGTH] = text.length
                event[KEY_TEXT_TRUNCATED] = text.length > MAX_TEXT_LENGTH
            }
            writer.execute {
                @Suppress("SwallowedException", "TooGenericExceptionCaught")
                try {
                    // collectDetails runs on the writer thread, and its keys replace same-named
                    // keys from details.
                    if (collectDetails != null) {
                        event[KEY_DETAILS] = details + collectDetails()
                    }
                    append(JSONObject(event).toString())
                } catch (_: Throwable) {
                    // Failures while writing diagnostics are ignored.
                }
            }
        } catch (_: Exception) {
            // Failures while recording diagnostics are ignored.
        }
    }

    fun report(): String = @Suppress("TooGenericExceptionCaught", "SwallowedException")
    try {
        // Queued behind earlier writes, with the wait capped at 3 seconds; a timeout or failure
        // returns the fixed message.
        writer.submit<String> {
            val file = File(directory, LOG_NAME)
            // A file larger than MAX_BYTES is reported as empty.
            if (file.exists() && file.length() <= MAX_BYTES) file.readText(Charsets.UTF_8) else ""
        }.get(3, TimeUnit.SECONDS)
    } catch (_: Exception) {
        "Android ledger diagnostics unavailable\n"
    }

    private fun append(entry: String) {
        // The +1 counts the newline each line gets when the file is joined.
        val entryBytes = entry.toByteArray(Charsets.UTF_8).size + 1
        // An entry that could never fit alone is dropped without touching the file.
        if (entryBytes > MAX_BYTES) return
        directory.mkdirs()
        val file = File(directory, LOG_NAME)
        // An existing file over the limit is discarded, and the log restarts with only the new
        // entry.
        val entries = if (
            file.exists() && file.length() <= MAX_BYTES
        ) {
            file.readLines(Charsets.UTF_8).filter(String::isNotBlank).toMutableList()
        } else {
            mutableListOf()
        }
        entries += entry
        val sizes = entries.map { it.toByteArray(Charsets.UTF_8).size + 1 }.toMutableList()
        var retainedBytes = sizes.sum()
        // The oldest lines are removed first: 128 stored plus one new gives 129, so one line is
        // dropped, and more go while the bytes exceed 524288.
        while (entries.size > MAX_EVENTS || retainedBytes > MAX_BYTES) {
            entries.removeAt(0)
            retainedBytes -= sizes.removeAt(0)
        }
        val temporary = File(directory, "$LOG_NAME.tmp")
        // The whole log is written to a temporary file and then renamed over the log, and a failed
        // rename throws into the writer's catch.
        temporary.writeText(entries.joinToString(separator = "\n", postfix = "\n"), Charsets.UTF_8)
        check(temporary.renameTo(file))
    }

    companion object {
        private const val LOG_NAME = "ledger.log"
        const val MAX_BYTES = 524288
        const val MAX_EVENTS = 128
        const val MAX_TEXT_LENGTH = 24_000

        private const val EVENT_NAME = "ledger.recognition"
        private const val KEY_EVENT = "event"
        private const val KEY_TIMESTAMP = "timestampMs"
        private const val KEY_CAPTURE = "captureId"
        private const val KEY_SOURCE = "source"
        private const val KEY_STAGE = "stage"
        private const val KEY_APP = "appVersion"
        private const val KEY_PLATFORM = "platform"
        private const val PLATFORM_ANDROID = "android"
        private const val KEY_DETAILS = "details"
        private const val KEY_TEXT = "text"
        private const val KEY_TEXT_LENGTH = "textLength"
        private const val KEY_TEXT_TRUNCATED = "textTruncated"
        /**
         * Streams the file through SHA-256 in buffer-sized chunks and formats each digest byte as
         * two lowercase hex digits, giving 64 characters; any exception yields the marker map
         * instead.
         */
        fun fileFingerprint(file: File): Map<String, Any> = try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().buffered().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            mapOf(
                "bytes" to file.length(),
                "sha256" to digest.digest().joinToString(separator = "") { byte ->
                    "%02x".format(byte)
                },
            )
        } catch (_: Exception) {
            mapOf("imageMetadataUnavailable" to true)
        }
    }
}
