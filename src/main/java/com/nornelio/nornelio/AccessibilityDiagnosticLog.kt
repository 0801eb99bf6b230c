/*
 * Keeps a capped, app-private journal of accessibility diagnostic events as one JSON object per
 * line. Callers use record, which throttles per key and builds the payload on the caller's thread.
 * A single daemon writer thread then adds a live state snapshot and appends the line. The append
 * uses a cheap direct write when the cached length and count still match the file; otherwise it
 * reloads, trims the oldest lines and rewrites through AtomicFile. runtimePulse records a gap
 * event when a source reports again after a minute of uptime, and report reads the journal on the
 * same writer thread, so it runs after writes queued before it.
 */
package com.nornelio.nornelio

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Bounded, app-private log of accessibility diagnostic events, written on a single background thread.
 */
class AccessibilityDiagnosticLog(
    private val context: Context,
    private val appVersion: String,
    private val directory: File = File(context.noBackupFilesDir, "diagnostics"),
    private val maxEvents: Int = MAX_EVENTS,
    private val maxBytes: Int = MAX_BYTES,
) {
    /**
     * Full rewrites go through AtomicFile, but fast-path appends write to baseFile directly.
     */
    private val file = AtomicFile(File(directory, "accessibility.log"))
    /**
     * A value of -1 means the cached size is unknown and forces the slow path. These two counters
     * are only touched from append, which runs on the writer thread.
     */
    private var journalLength = -1L
    private var journalEvents = 0
    /**
     * There is one thread and 64 queue slots. When the queue is full or the executor is shut down,
     * AbortPolicy throws; record swallows that, so the event is lost, and report returns its
     * fallback text.
     */
    private val writer = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(64),
        ThreadFactory { runnable -> Thread(runnable, "nornelio-accessibility-log").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )
    /**
     * Stores the last elapsedRealtime per throttle key. It grows by one entry for each distinct
     * key.
     */
    private val lastEvents = mutableMapOf<String, Long>()
    private val runtimePulses = mutableMapOf<String, Pulse>()

    fun resetRuntimePulses() {
        synchronized(runtimePulses) {
            runtimePulses.clear()
        }
    }

    /**
     * The first pulse from a source records nothing. If the previous pulse had uptime 10_000 and
     * the current one has 75_000, the gap is 65_000, which is at least 60_000, so an event is
     * built. The main and scanner gaps are read before this source's entry is overwritten, so for
     * source "main" mainGapMs equals elapsedGapMs.
     */
    fun runtimePulse(source: String) {
        val currentElapsed = SystemClock.elapsedRealtime()
        val currentUptime = SystemClock.uptimeMillis()
        val gap = synchronized(runtimePulses) {
            val previous = runtimePulses[source]
            val pulse = Pulse(currentElapsed, currentUptime)
            val event =
                if (previous == null || currentUptime - previous.uptimeMs < 60_000L) null
                else
                    mapOf(
                        "source" to source,
                        "elapsedGapMs" to currentElapsed - previous.elapsedMs,
                        "uptimeGapMs" to currentUptime - previous.uptimeMs,
                        "mainGapMs" to runtimePulses["main"]?.let { currentElapsed - it.elapsedMs },
                        "scannerGapMs" to runtimePulses["scanner"]?.let { currentElapsed - it.elapsedMs },
                    )
            runtimePulses[source] = pulse
            event
        }
        // Recorded outside the lock so the map is not held during record.
        gap?.let { record("runtime_resumed_after_gap", it) }
    }

    fun record(event: String, details: Map<String, Any?> = emptyMap(), minIntervalMs: Long = 0) {
        try {
            val observedAtElapsedMs = SystemClock.elapsedRealtime()
            // When reason or callback is absent, the key holds the text "null". The timestamp is
            // stored even when minIntervalMs is 0, so an unthrottled call restarts the window for
            // later throttled calls.
            val throttleKey = "$event:${details["reason"]}:${details["callback"]}"
            synchronized(lastEvents) {
                val previous = lastEvents[throttleKey]
                if (minIntervalMs > 0 && previous != null && observedAtElapsedMs - previous < minIntervalMs) {
                    // Returns from record itself, because synchronized is inline.
                    return
                }
                lastEvents[throttleKey] = observedAtElapsedMs
            }
            // Only the queued task keeps this map, and it adds keys later on the writer thread.
            val payload = linkedMapOf<String, Any?>(
                "event" to event,
                "timestampMs" to System.currentTimeMillis(),
                "elapsedRealtimeMs" to observedAtElapsedMs,
                "pid" to Process.myPid(),
                "appVersion" to appVersion,
                "details" to details,
            )
            // Any failure inside the task is logged with only its exception class name.
            writer.execute {
                runCatching {
                    // Capture live state at the asynchronous write instant rather than at enqueue time.
                    payload["stateObservedAtMs"] = System.currentTimeMillis()
                    payload["state"] = snapshot()
                    if (event == "process_started") {
                        payload["previousExits"] = DiagnosticLog.historicalExits(context)
                    }
                    val entry = JSONObject(payload).toString()
                    append(
                        entry,
                        // Frequent heartbeats and checks are not synced to disk.
                        durable = event !in setOf("scanner_heartbeat", "recovery_check"),
                    )
                    // Only these lifecycle events are echoed to logcat.
                    if (event in setOf("process_started", "service_connected", "service_disconnected", "rebind_settings_restored")) {
                        Log.i("NornelioAccessDiag", "Stored $event")
                    }
                }.onFailure { Log.w("NornelioAccessDiag", "Diagnostic write failed: ${it.javaClass.simpleName}") }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The recovery state and the runtime metrics are gathered in separate runCatching blocks. A
     * failure in the first does not stop the second. A failure partway through the second keeps
     * the keys already gathered and records the exception type.
     */
    private fun snapshot(): Map<String, Any?> {
        val values = mutableMapOf<String, Any?>()
        runCatching { values.putAll(AccessibilityRecovery.diagnosticState(context)) }
            .onFailure { values["stateErrorType"] = it.javaClass.simpleName }
        runCatching {
            val power = context.getSystemService(PowerManager::class.java)
            values["interactive"] = power.isInteractive
            values["powerSaveMode"] = power.isPowerSaveMode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) values["thermalStatus"] = power.currentThermalStatus
            // Registering a null receiver returns the sticky battery intent without subscribing.
            // The temperature is in tenths of a degree Celsius, or -1 if it is missing.
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?.let { battery -> values["batteryTemperatureTenthsC"] = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) }
            values["batteryOptimizationExempt"] = power.isIgnoringBatteryOptimizations(context.packageName)
            values["keyguardLocked"] = context.getSystemService(KeyguardManager::class.java).isKeyguardLocked
            values["activityInForeground"] = NornelioApplication.isInForeground()
            values["keepAliveRunning"] = BackgroundKeepAliveService.isRunning()
            values["processCpuTimeMs"] = Process.getElapsedCpuTime()
            values.putAll(DiagnosticLog.automaticOcrCounters())
            // Only a positive charge counter is recorded.
            context.getSystemService(BatteryManager::class.java)
                ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
                ?.takeIf { it > 0 }
                ?.let { values["batteryChargeCounterUah"] = it }
            values["nativeHeapBytes"] = Debug.getNativeHeapAllocatedSize()
            val runtime = Runtime.getRuntime()
            values["javaHeapBytes"] = runtime.totalMemory() - runtime.freeMemory()
            val memoryInfo = ActivityManager.MemoryInfo()
            context.getSystemService(ActivityManager::class.java).getMemoryInfo(memoryInfo)
            values["systemAvailableBytes"] = memoryInfo.availMem
            values["systemLowMemory"] = memoryInfo.lowMemory
            // Only the VmRSS, VmSwap and Threads lines are kept from the process status file.
            File("/proc/self/status").takeIf { it.exists() }?.useLines { lines ->
                values["processMemory"] =
                    lines.filter { it.startsWith("VmRSS:") || it.startsWith("VmSwap:") || it.startsWith("Threads:") }.toList()
            }
            // Stacks are captured only when the recovery state reports a connection with a stale
            // heartbeat. At most 3 threads are included, with 12 frames each.
            if (values["connectedInProcess"] == true && values["heartbeatStale"] == true) {
                values["stalledThreads"] =
                    Thread.getAllStackTraces().entries
                        .filter { (thread, _) ->
                            thread == Looper.getMainLooper().thread || thread.name == "nornelio-payment-scan"
                        }
                        .take(3)
                        .map { (thread, stack) ->
                            mapOf(
                                "name" to thread.name,
                                "state" to thread.state.name,
                                "stack" to stack.take(12).map(StackTraceElement::toString),
                            )
                        }
            }
        }.onFailure { values["runtimeErrorType"] = it.javaClass.simpleName }
        return values
    }

    private fun append(entry: String, durable: Boolean) {
        // The size is counted in encoded bytes plus one for the newline. An entry larger than the
        // whole byte cap is silently dropped.
        val lineBytes = entry.toByteArray().size + 1
        if (lineBytes > maxBytes) return
        directory.mkdirs()
        val cachedLength = journalLength
        // The fast path requires a known cache, a file length that has not changed since the last
        // write, and room under both caps.
        if (
            cachedLength >= 0 &&
            file.baseFile.exists() &&
            file.baseFile.length() == cachedLength &&
            journalEvents < maxEvents &&
            cachedLength + lineBytes <= maxBytes
        ) {
            FileOutputStream(file.baseFile, true).use { stream ->
                stream.write((entry + "\n").toByteArray())
                if (durable) stream.fd.sync()
            }
            journalLength += lineBytes.toLong()
            journalEvents++
            return
        }

        // Slow path: reload the log, add the entry and trim it to the event and byte caps.
        journalLength = -1L
        val current = read()
        val lines = (current.takeIf { it.isNotBlank() }?.lineSequence()?.filter { it.isNotBlank() }?.toMutableList() ?: mutableListOf())
        lines += entry
        val bytes = lines.map { it.toByteArray().size + 1 }
        var dropped = 0
        var totalBytes = bytes.sum()
        // Drops the oldest lines until both caps hold. For example, 2048 stored lines plus the new
        // one makes 2049, so one line is dropped.
        while (lines.size - dropped > maxEvents || totalBytes > maxBytes) {
            totalBytes -= bytes[dropped]
            dropped++
        }
        // read cuts off a trailing partial line, so the file length differs from the text read and
        // the file gets rewritten rather than appended to.
        if (dropped == 0 && file.baseFile.length() == current.toByteArray().size.toLong()) {
            FileOutputStream(file.baseFile, true).use { stream ->
                stream.write((entry + "\n").toByteArray())
                if (durable) stream.fd.sync()
            }
            journalLength = file.baseFile.length()
            journalEvents = lines.size
            return
        }
        // When trimming, compact to a quarter below each cap while still keeping the new entry.
        if (dropped > 0) {
            // With the defaults, the targets are 1536 events and 1_572_864 bytes. This leaves room
            // for many fast appends before the next rewrite. The lastIndex bound always keeps the
            // new entry.
            val targetEvents = (maxEvents - maxEvents / 4).coerceAtLeast(1)
            val targetBytes = maxBytes * 3 / 4
            while (dropped < lines.lastIndex && (lines.size - dropped > targetEvents || totalBytes > targetBytes)) {
                totalBytes -= bytes[dropped]
                dropped++
            }
        }
        // If the write fails, failWrite discards the new file and the exception is rethrown to the
        // task's failure log.
        val output = file.startWrite()
        try {
            output.write(lines.drop(dropped).joinToString(separator = "\n", postfix = "\n").toByteArray())
            file.finishWrite(output)
            journalLength = file.baseFile.length()
            journalEvents = lines.size - dropped
        } catch (exception: Exception) {
            file.failWrite(output)
            throw exception
        }
    }

    /**
     * The content is cut at the last newline, so a torn final line is ignored. An oversized file
     * reads as empty, which makes append rewrite it holding only the new entry.
     */
    private fun read(): String = try {
        // An oversized file is skipped instead of loaded; the next compaction replaces it.
        if (file.baseFile.length() > maxBytes) "" else file.readFully().decodeToString().let { it.substring(0, it.lastIndexOf('\n') + 1) }
    } catch (_: FileNotFoundException) {
        ""
    }

    fun report(): String =
        try {
            // This waits up to 3 seconds. Rejection, a timeout or a read error all produce the
            // fallback text.
            writer.submit(Callable { read() }).get(3, TimeUnit.SECONDS)
        } catch (_: Exception) {
            "Android accessibility diagnostics unavailable\n"
        }

    internal fun close() {
        // Tasks already queued still run, but later record calls are rejected and silently
        // dropped.
        writer.shutdown()
    }

    /**
     * elapsedMs includes deep sleep and uptimeMs does not, so the two gaps together show how much
     * of a pause was spent asleep.
     */
    private data class Pulse(val elapsedMs: Long, val uptimeMs: Long)

    companion object {
        /**
         * These are the default caps. The slow path compacts to three quarters of each.
         */
        const val MAX_EVENTS = 2048
        const val MAX_BYTES = 2 * 1024 * 1024
    }
}
