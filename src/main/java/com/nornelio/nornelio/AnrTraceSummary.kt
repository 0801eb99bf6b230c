/*
 * Turns an Android ANR trace read from a stream into a short text summary with a size limit. read
 * copies at most maxInputBytes and passes the decoded text to summarize. summarize walks the text
 * line by line. It keeps headers only for main, RenderThread and Flutter ui/raster/io/platform
 * threads. Under each kept thread it keeps only Java frames from the listed package prefixes and
 * native frames in a .so module. Caps on threads, frames, line length and output size bound the
 * result, and the first output line always gives a status and a truncated flag.
 */
package com.nornelio.nornelio

import java.io.ByteArrayOutputStream
import java.io.InputStream

object AnrTraceSummary {
    /**
     * Public cap on bytes read from the trace stream: 512 * 1024 = 524288.
     */
    const val maxInputBytes = 512 * 1024

    /**
     * summarize stops once output passes this minus 600, so the line that crosses that mark still
     * fits within about 600 chars.
     */
    private const val maxOutputChars = 64 * 1024
    private const val maxThreads = 8
    private const val maxFrames = 24

    /**
     * Group 1 is the quoted thread name of 1 to 100 chars and group 2 the tid or sysTid number.
     * Because the leading .* is greedy, the last such field on the line wins.
     */
    private val header = Regex(
        "^\"([^\"]{1,100})\"\\s+.*\\b(?:tid|sysTid)=([0-9]+)\\b.*$",
    )
    /**
     * This is used with matchEntire on the thread name, so "1.ui" or "flutter.raster" pass and
     * group 1 is the role suffix.
     */
    private val flutterThread = Regex(
        "(?:[0-9]+|flutter)\\.(ui|raster|io|platform)",
    )
    /**
     * Group 1 is the qualified method. The location must be Native method, Unknown Source or
     * File.java/.kt:N.
     */
    private val javaFrame = Regex(
        "^at ((?:android\\.|com\\.android\\.|java\\.|javax\\.|" +
                "kotlin\\.|kotlinx\\.|io\\.flutter\\.|" +
                "com\\.nornelio\\.|com\\.tekartik\\.)" +
                "[A-Za-z0-9_.$<>]+)\\((?:Native method|Unknown Source|" +
                "[A-Za-z0-9_.$]+\\.(?:java|kt):[0-9]+)\\)$",
    )
    /**
     * Group 1 is the two-digit frame index, group 2 a pc of 8 to 16 hex digits, group 3 the module
     * path and group 4 the rest of the line.
     */
    private val nativeFrame = Regex(
        "^(?:native: )?#([0-9]{2}) +pc ([0-9a-fA-F]{8,16}) +([^ ()]+)(.*)$",
    )
    private val buildId = Regex(" \\(BuildId: ([0-9a-fA-F]{8,128})\\)$")
    /**
     * After the build id is removed, the rest may hold only an optional offset and an optional
     * parenthesised symbol. Any other text makes the match fail and drops the symbol.
     */
    private val nativeDetails = Regex(
        "^(?: \\(offset 0x[0-9a-fA-F]+\\))?(?: \\((.{1,240})\\))?$",
    )
    private val library = Regex("[A-Za-z0-9_.+-]{1,100}\\.so")
    /**
     * Only symbols of up to 200 chars made of these characters are printed.
     */
    private val nativeSymbol = Regex("[A-Za-z_~][A-Za-z0-9_:~<>*,& ()+\\[\\].-]{0,199}")
    private val threadState = Regex(
        "\\b(Native|Runnable|Waiting|TimedWaiting|Blocked)\\s*$",
    )
    private val sourceLine = Regex(":([0-9]+)\\)$")

    /**
     * Null input gives the unavailable status. Any exception while reading or summarizing gives
     * read_failed, and use closes the stream in both cases.
     */
    fun read(input: InputStream?): String {
        if (input == null) return "anrTrace status=unavailable\n"
        return try {
            input.use {
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                // Each read asks for no more than the bytes left under the cap, so the buffer
                // never exceeds maxInputBytes. A count of 0 or -1 ends the loop.
                while (buffer.size() < maxInputBytes) {
                    val count = it.read(
                        chunk,
                        0,
                        minOf(chunk.size, maxInputBytes - buffer.size()),
                    )
                    if (count <= 0) break
                    buffer.write(chunk, 0, count)
                }
                // Filling the buffer exactly to the cap counts as truncated.
                summarize(
                    buffer.toString(Charsets.UTF_8.name()),
                    truncated = buffer.size() == maxInputBytes,
                )
            }
        } catch (_: Exception) {
            "anrTrace status=read_failed\n"
        }
    }

    private fun summarize(text: String, truncated: Boolean): String {
        val output = StringBuilder()
        var threads = 0
        var frames = 0
        var threadIncluded = false
        var outputTruncated = false
        // A capped read may end mid-line, so the partial last line is dropped. Capped text with no
        // newline at all becomes empty.
        val source = if (truncated) {
            text.substringBeforeLast('\n', missingDelimiterValue = "")
        } else {
            text
        }
        for (line in source.lineSequence()) {
            // Stop once the output nears its size limit.
            if (output.length > maxOutputChars - 600) {
                outputTruncated = true
                break
            }
            // An overlong line also closes the current thread, so later frames are skipped until
            // the next kept header.
            if (line.length > 2 * 1024) {
                threadIncluded = false
                continue
            }
            // Every line starting with a quote is a header. An unmatched or unsupported one, or
            // one past maxThreads, sets threadIncluded to false and hides its frames.
            if (line.startsWith('"')) {
                val match = header.matchEntire(line)
                // For example, "1.ui" gives flutter.ui, "RenderThread" gives render and "Binder:1"
                // gives null.
                val role = when (match?.groupValues?.get(1)) {
                    "main" -> "main"
                    "RenderThread" -> "render"
                    else -> flutterThread.matchEntire(match?.groupValues?.get(1).orEmpty())
                        ?.let { "flutter.${it.groupValues[1]}" }
                }
                threadIncluded = match != null &&
                        role != null &&
                        threads < maxThreads
                if (threadIncluded) {
                    threads += 1
                    frames = 0
                    val state = threadState.find(line)?.groupValues?.get(1) ?: "unknown"
                    output.append("thread=")
                        .append(role)
                        .append(" tid=")
                        .append(match!!.groupValues[2])
                        .append(" state=")
                        .append(state)
                        .append('\n')
                }
                continue
            }
            if (!threadIncluded || frames >= maxFrames) continue

            val javaMatch = javaFrame.matchEntire(line.trim())
            // A method name over 480 chars is not printed as a Java frame and falls through to the
            // native check.
            if (javaMatch?.groupValues?.get(1)?.length?.let { it <= 480 } == true) {
                // Only File.kt:N locations give a line number. Native method and Unknown Source
                // give none.
                val lineNumber = sourceLine.find(line.trim())?.groupValues?.get(1)
                output.append("  at ")
                    .append(javaMatch.groupValues[1])
                    .append(lineNumber?.let { " line=$it" }.orEmpty())
                    .append('\n')
                frames += 1
                continue
            }

            // Lines that are neither kind of frame are skipped without closing the thread.
            val nativeMatch = nativeFrame.matchEntire(line.trim()) ?: continue
            // Only the last path segment is kept, so "/system/lib64/libc.so" becomes "libc.so". If
            // that segment is not a plain .so name, the frame is dropped.
            val module = nativeMatch.groupValues[3]
                .substringAfterLast('/')
                .takeIf(library::matches)
                ?: continue
            val suffix = nativeMatch.groupValues[4]
            // The build id is taken off the end before nativeDetails checks what remains.
            val build = buildId.find(suffix)
            val symbol = nativeDetails.matchEntire(
                suffix.removeSuffix(build?.value.orEmpty()),
            )?.groupValues?.get(1)?.takeIf(nativeSymbol::matches)
            output.append("  native #")
                .append(nativeMatch.groupValues[1])
                .append(" pc=")
                .append(nativeMatch.groupValues[2])
                .append(" module=")
                .append(module)
                .append(symbol?.let { " symbol=$it" }.orEmpty())
                .append(
                    build?.let { " buildId=${it.groupValues[1]}" }.orEmpty(),
                )
                .append('\n')
            frames += 1
        }
        // no_supported_threads means no header was kept. truncated covers both the input cap and
        // the output cap.
        return "anrTrace status=${if (threads == 0) "no_supported_threads" else "available"} " +
                "truncated=${truncated || outputTruncated}\n" +
                output
    }
}
