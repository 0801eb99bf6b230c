/*
 * Collects app diagnostics into files under the no-backup directory and assembles them into one
 * text export. initialize must run first: it resolves the version string, creates the ledger,
 * accessibility and keyboard logs, and chains a crash handler. Until then the record methods do
 * nothing, because the log fields are still null. recordLedger also bumps three in-memory counters
 * for automatic OCR stages, which automaticOcrCounters reads back. report reads those logs plus
 * system settings, storage sizes, the crash file and recent process exits, catching failures in
 * several sections separately.
 */
package com.nornelio.nornelio

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.tekartik.sqflite.DatabaseOpenDiagnostics
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong

object DiagnosticLog {
    /**
     * Stays null until initialize; saveCrash and the crash section of report return early while it
     * is null.
     */
    private var directory: File? = null
    /**
     * Fallback that is kept if the package lookup in initialize fails.
     */
    private var appVersion = "0.1.9+200075"
    private var ledger: LedgerRecognitionLog? = null
    private var accessibility: AccessibilityDiagnosticLog? = null
    private var keyboard: KeyboardDiagnosticLog? = null
    /**
     * In-memory only, so these counts restart at zero with each process.
     */
    private val automaticScreenshots = AtomicLong()
    private val automaticOcrRuns = AtomicLong()
    private val unchangedOcrSkips = AtomicLong()

    /**
     * Each counter is read separately, so the three values are not one atomic snapshot.
     */
    internal fun automaticOcrCounters(): Map<String, Long> = mapOf(
        "automaticScreenshotRequests" to automaticScreenshots.get(),
        "automaticOcrRuns" to automaticOcrRuns.get(),
        "automaticOcrUnchangedSkips" to unchangedOcrSkips.get(),
    )

    fun recordKeyboard(details: Map<String, Any?>) {
        keyboard?.record(details)
    }

    fun initialize(context: Context) {
        runCatching {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode needs API 28; older devices use the int versionCode. Example:
            // versionName 1.2 with code 7 gives "1.2+7".
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
            appVersion = "${packageInfo.versionName}+$code"
        }
        // The ledger is built inside also, after the version lookup, so it receives the resolved
        // version.
        directory = File(context.noBackupFilesDir, "diagnostics").also {
            ledger = LedgerRecognitionLog(it, appVersion)
        }
        accessibility = AccessibilityDiagnosticLog(context.applicationContext, appVersion)
        // directory was assigned just above, so the non-null assertion holds here.
        keyboard = KeyboardDiagnosticLog(directory!!, appVersion)
        recordAccessibility("process_started")
        // The previous handler is kept so the default crash behaviour still runs after the crash
        // file is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // Keeps only the first 24 frames, and the cause chain is not written.
                saveCrash("uncaught type=${error.javaClass.name}\n" + error.stackTrace.take(24).joinToString("\n"))
            } finally {
                // This sits in finally so the chained handler runs even if saveCrash throws an
                // Error other than OutOfMemoryError.
                previous?.uncaughtException(thread, error)
            }
        }
    }

    fun recordAccessibility(event: String, details: Map<String, Any?> = emptyMap(), minIntervalMs: Long = 0L) {
        accessibility?.record(event, details, minIntervalMs)
    }

    fun accessibilityRuntimePulse(source: String) {
        accessibility?.runtimePulse(source)
    }

    fun resetAccessibilityRuntimePulses() {
        accessibility?.resetRuntimePulses()
    }

    internal fun historicalExits(context: Context): List<Map<String, Any?>> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        return runCatching {
            context.getSystemService(ActivityManager::class.java)
                .getHistoricalProcessExitReasons(context.packageName, 0, 16)
                .map { exitSummary(it) }
        }.getOrElse { listOf(mapOf("historyErrorType" to it.javaClass.simpleName)) }
    }

    internal fun exitSummary(exit: ApplicationExitInfo): Map<String, Any?> {
        // Takes the first match in the exit description, for example o-kill(9). The value is null
        // when nothing matches or the description is null.
        val systemKillCode = Regex("o-(?:kill|stop)\\(\\d+\\)")
            .find(exit.description.orEmpty())
            ?.value
        return mapOf(
            "exitTimestamp" to exit.timestamp,
            "pid" to exit.pid,
            "processName" to exit.processName,
            "reason" to exit.reason,
            "status" to exit.status,
            "importance" to exit.importance,
            "pssKiB" to exit.pss,
            "rssKiB" to exit.rss,
            "systemKillCode" to systemKillCode,
        )
    }

    fun recordLedger(
        captureId: String,
        source: String,
        stage: String,
        text: String? = null,
        details: Map<String, Any?> = emptyMap(),
        collectDetails: (() -> Map<String, Any?>)? = null,
    ) {
        // Counting happens before the ledger call, so counters move even when the ledger is not
        // initialized.
        if (source == "automatic_ocr") when (stage) {
            "capture_started" -> automaticScreenshots.incrementAndGet()
            "ocr_started" -> automaticOcrRuns.incrementAndGet()
            "ocr_skipped" -> unchangedOcrSkips.incrementAndGet()
        }
        ledger?.record(captureId, source, stage, text, details, collectDetails)
    }

    /**
     * Locks the DiagnosticLog object, the same monitor that report uses, so report never reads a
     * half-written crash file.
     */
    @Synchronized
    private fun saveCrash(value: String) {
        try {
            val dir = directory ?: return
            dir.mkdirs()
            // The message is capped at 16000 characters and prefixed with the wall-clock time and
            // the version.
            val line = "${System.currentTimeMillis()} version=$appVersion ${value.take(16000)}\n"
            // Opening without append mode overwrites the file, so only the latest crash is kept.
            // sync then pushes it to disk before the process dies.
            FileOutputStream(File(dir, "crash.log")).use { stream ->
                stream.write(line.toByteArray(Charsets.UTF_8))
                stream.fd.sync()
            }
        } catch (e: Exception) {
            // Nowhere safe remains to report here.
        } catch (e: OutOfMemoryError) {
            // Keep terminating normally.
        }
    }

    /**
     * The crash file's readText has no catch around it, so an I/O error there reaches the caller.
     */
    @Throws(IOException::class)
    fun report(context: Context): String = buildString {
        appendLine("Android SDK=${Build.VERSION.SDK_INT} model=${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine("version=$appVersion release=${Build.VERSION.RELEASE}")
        appendLine("buildDisplay=${Build.DISPLAY} buildIncremental=${Build.VERSION.INCREMENTAL}")
        appendLine("\n--- Android keyboard configuration (at export) ---")
        listOf("window_animation_scale", "transition_animation_scale", "animator_duration_scale").forEach { name ->
            val value = runCatching { Settings.Global.getString(context.contentResolver, name) }.getOrNull() ?: "system_default"
            appendLine("$name=$value")
        }
        runCatching {
            val inputMethod = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            appendLine("inputMethod=$inputMethod")
            // The IME id has the form package/class, so "a.b/.C" gives "a.b". A null id gives an
            // empty string and skips the version lookup.
            val imePackage = inputMethod?.substringBefore('/').orEmpty()
            if (imePackage.isNotEmpty()) {
                appendLine("inputMethodVersion=${context.packageManager.getPackageInfo(imePackage, 0).versionName}")
            }
        }.onFailure {
            // Covers a missing IME package too; the inputMethod line may already have been written
            // above this.
            appendLine("inputMethodVersion=unavailable")
        }
        appendLine("\n--- Android keyboard.log (across restarts, last 128 events) ---")
        appendLine(keyboard?.report().orEmpty().ifEmpty { "No keyboard events recorded" })
        appendLine("\n--- Android sqlite-open.json ---")
        appendLine(DatabaseOpenDiagnostics.report(context))
        // The ledger text is appended without a trailing newline, so the next header starts with
        // two newlines.
        appendLine("Ledger diagnostics include recognized payment text and decisions; no screenshot images.\n\n--- Android ledger.log ---")
        append(ledger?.report().orEmpty())
        appendLine("\n\n--- Android accessibility.log ---")
        appendLine(accessibility?.report().orEmpty())
        try {
            append(
                AppStorageUsage.report(
                    File(context.applicationInfo.dataDir),
                    context.externalCacheDirs.filterNotNull(),
                    context.getExternalFilesDirs(null).filterNotNull(),
                ),
            )
        } catch (e: Exception) {
            appendLine("Storage sizes unavailable")
        }
        synchronized(DiagnosticLog) {
            val dir = directory ?: return@synchronized
            val crash = File(dir, "crash.log")
                .takeIf(File::exists)
                ?.readText()
            if (crash != null) {
                appendLine(crash)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val manager = context.getSystemService(ActivityManager::class.java)
                appendLine("\n--- Android process exits (all reasons) ---")
                var anrTraces = 0
                manager.getHistoricalProcessExitReasons(context.packageName, 0, 16).forEach { exit ->
                    appendLine(JSONObject(exitSummary(exit)).toString())
                    // At most two ANR traces are read, which bounds the report size when many ANRs
                    // are listed.
                    if (exit.reason == ApplicationExitInfo.REASON_ANR && anrTraces < 2) {
                        anrTraces += 1
                        try {
                            append(AnrTraceSummary.read(exit.traceInputStream))
                        } catch (e: Exception) {
                            appendLine("anrTrace status=unavailable")
                        }
                    }
                }
            } catch (e: Exception) {
                // This outer catch covers the service lookup and the listing, so a failure
                // mid-loop keeps the lines already written.
                appendLine("Process exit history unavailable: ${e.javaClass.simpleName}")
            }
        } else {
            appendLine("Historical exit reasons require Android 11+")
        }
    }
}
