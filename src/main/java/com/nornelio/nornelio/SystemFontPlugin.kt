/*
 * Answers "readFonts" over a Flutter method channel by shaping a Latin sample and a CJK sample at
 * weights 100 to 900, to learn which concrete system fonts the platform picks. The shaping runs on
 * the handler's thread, and the hashing and byte extraction run on one background thread. The
 * reading flag allows only one request at a time, and both the success path and unavailable clear
 * it on the UI thread after replying. When the caller's previous fingerprint matches, only the
 * fingerprint and an unchanged flag are returned; otherwise the reply holds the families, their
 * font bytes, and a table of variation tokens.
 */
package com.nornelio.nornelio

import android.app.Activity
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontStyle
import android.graphics.text.TextRunShaper
import android.os.Build
import android.util.Log
import android.widget.TextView
import androidx.annotation.RequiresApi
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class SystemFontPlugin(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    /**
     * One chosen font, with its sample group ("latin" or "cjk") and the requested weight that
     * produced it.
     */
    private data class Selection(
        val group: String,
        val weight: Int,
        val font: Font,
    )

    /**
     * A single thread, so encoding stays off the UI thread and runs one job at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val channel = MethodChannel(messenger, "nornelio/system_font")
    /**
     * Stays true from acceptance until a reply has been sent on the UI thread.
     */
    private val reading = AtomicBoolean(false)

    init {
        channel.setMethodCallHandler { call, result ->
            if (call.method != "readFonts") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            // The shaping and font APIs used below need API level S, so older devices get a null
            // reply.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                result.success(null)
                return@setMethodCallHandler
            }
            // A concurrent second call gets an error instead of being queued.
            if (!reading.compareAndSet(false, true)) {
                result.error("system_font_unavailable", "Font snapshot in progress", null)
                return@setMethodCallHandler
            }
            try {
                // Selection builds a TextView, so it runs here before the hand-off, and only
                // encoding moves to the executor.
                val selected = selectFonts()
                // When no fingerprint is given, the value is null, which never equals a computed
                // hash, so a full snapshot is always built.
                val previous = call.argument<String>("fingerprint")
                executor.execute {
                    try {
                        val snapshot = encodeFonts(selected, previous)
                        activity.runOnUiThread {
                            try {
                                // Encoding a large reply can run out of memory, so that case
                                // becomes an error reply instead.
                                result.success(snapshot)
                            } catch (_: OutOfMemoryError) {
                                result.error(
                                    "system_font_unavailable",
                                    "Font snapshot unavailable",
                                    null,
                                )
                            } finally {
                                reading.set(false)
                            }
                        }
                    } catch (error: Exception) {
                        // OutOfMemoryError is an Error and not an Exception, so it is caught
                        // separately; both route to the same reply.
                        unavailable(result, error)
                    } catch (error: OutOfMemoryError) {
                        unavailable(result, error)
                    }
                }
            } catch (error: Exception) {
                unavailable(result, error)
            } catch (error: OutOfMemoryError) {
                unavailable(result, error)
            }
        }
    }

    /**
     * Logs only the exception class name, sends a generic error on the UI thread, and clears the
     * flag even if sending throws.
     */
    private fun unavailable(result: MethodChannel.Result, error: Throwable) {
        Log.w("NornelioSystemFont", "Font snapshot unavailable: ${error.javaClass.simpleName}")
        activity.runOnUiThread {
            try {
                result.error("system_font_unavailable", "Font snapshot unavailable", null)
            } finally {
                reading.set(false)
            }
        }
    }

    /**
     * Removing the handler stops new calls, and shutdown still lets a queued encoding finish.
     */
    fun dispose() {
        channel.setMethodCallHandler(null)
        executor.shutdown()
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun selectFonts(): List<Selection> {
        // A fresh TextView's paint supplies the default text typeface and settings that each
        // weight is derived from.
        val base = TextView(activity).paint
        // Keeps first-seen order, and putIfAbsent drops repeat keys.
        val selected = linkedMapOf<String, Selection>()
        listOf("AaZz0123456789", "慢慢记永字八法汉语简体记录时间，。！？（）")
            .forEachIndexed { index, sample ->
                for (weight in 100..900 step 100) {
                    // Copies the base paint, and the simplified Chinese locale steers which fonts
                    // are chosen for han characters.
                    val paint = Paint(base).apply {
                        textSize = 20f
                        textLocale = Locale.SIMPLIFIED_CHINESE
                        // Weight 400 keeps the base typeface, and other weights derive a
                        // non-italic typeface at that weight.
                        if (weight != FontStyle.FONT_WEIGHT_NORMAL) {
                            typeface = Typeface.create(base.typeface, weight, false)
                        }
                    }
                    // Shapes each whole sample as one left-to-right run, so every glyph reports
                    // the concrete Font it was drawn with, fallback fonts included.
                    val run = TextRunShaper.shapeTextRun(
                        sample,
                        0,
                        sample.length,
                        0,
                        sample.length,
                        0f,
                        0f,
                        false,
                        paint,
                    )
                    for (i in 0 until run.glyphCount()) {
                        // Glyph id 0 marks an uncovered character, and it aborts the whole
                        // snapshot through the catch that calls unavailable.
                        require(run.getGlyphId(i) != 0) { "System sample contains a missing glyph" }
                        val font = run.getFont(i)
                        // For a static font the axes string is empty and the weight part is 0, so
                        // weights 100 and 200 share one key and the entry kept has weight 100; a
                        // variable font gets a separate entry for each weight.
                        val axes = font.axes.orEmpty()
                            .joinToString { "${it.tag}=${it.styleValue}" }
                        val group = if (index == 0) "latin" else "cjk"
                        // The requested weight only distinguishes entries for variable fonts.
                        selected.putIfAbsent(
                            "$group/${font.sourceIdentifier}#${font.ttcIndex}/" +
                                "${font.style.weight}/$axes/${if (axes.isEmpty()) 0 else weight}",
                            Selection(group, weight, font),
                        )
                    }
                }
            }
        // Latin selections come first, then CJK, each in ascending weight order.
        return selected.values.toList()
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun encodeFonts(
        selections: List<Selection>,
        previous: String?,
    ): Map<String, Any?> {
        // Caches one content hash per sourceIdentifier, so a shared buffer is hashed once across
        // collection indexes and weights.
        val signatures = linkedMapOf<Int, String>()
        val digest = MessageDigest.getInstance("SHA-256")
        selections.forEach { selection ->
            val font = selection.font
            val signature = signatures.getOrPut(font.sourceIdentifier) {
                val fontDigest = MessageDigest.getInstance("SHA-256")
                // duplicate plus clear gives a view of the whole buffer from position 0 without
                // moving the original buffer's position.
                font.buffer.duplicate().apply { clear() }.also(fontDigest::update)
                fontDigest.digest().hex()
            }
            val axes = font.axes.orEmpty().joinToString { "${it.tag}=${it.styleValue}" }
            // The fingerprint changes whenever a font's content, collection index, weight, or axes
            // change.
            digest.update("$signature/${font.ttcIndex}/${selection.weight}/$axes;".toByteArray())
        }
        val fingerprint = digest.digest().hex()
        // When the fingerprint matches the previous one, extraction is skipped completely.
        if (fingerprint == previous) {
            return mapOf("fingerprint" to fingerprint, "unchanged" to true)
        }
        // Holds the hashes already counted, so each distinct output adds to totalBytes only once
        // across families.
        val distinctFonts = mutableSetOf<String>()
        var totalBytes = 0L
        var cachedBytes = 0L
        val familySignatures = mutableSetOf<List<String>>()
        val variations = linkedMapOf<String, Float>()
        val fontCache = linkedMapOf<String, ByteArray>()
        // groupBy keeps first-appearance order, so latin is index 0 and cjk is index 1; dropped
        // duplicate families still consume an index.
        val families = selections.groupBy { it.group }.values.mapIndexedNotNull {
                familyIndex,
                familySelections,
            ->
            val fonts = linkedMapOf<String, ByteArray>()
            familySelections.forEach { selection ->
                val font = selection.font
                val fontVariations = font.axes.orEmpty().associate { it.tag to it.styleValue }
            // Mirrors the selection key: a static face ignores the weight, so it is extracted
            // once.
            val variationKey = "${font.sourceIdentifier}/${font.ttcIndex}/$fontVariations/" +
                "${if (fontVariations.isEmpty()) 0 else selection.weight}"
            val bytes = fontCache.getOrPut(variationKey) {
                    // Every axis gets a fresh token, whatever its value; for example, a first font
                    // with wght=700 stores D000 mapped to 700, and the next axis becomes D001, up
                    // to D998.
                    val tags = fontVariations.mapValues { (_, value) ->
                        require(variations.size < 999) {
                            "Too many variation axes"
                        }
                        "D${variations.size.toString().padStart(3, '0')}".also { token ->
                            variations[token] = value
                        }
                    }
                    // Example: a 256 MiB max heap with 100 MiB used gives 140 MiB, and a third of
                    // that is about 46.7 MiB; with 10 MiB already cached, remaining is min(22,
                    // 46.7) = 22 MiB.
                    val runtime = Runtime.getRuntime()
                    val systemRemaining = runtime.maxMemory() -
                        (runtime.totalMemory() - runtime.freeMemory()) -
                        16L * 1024 * 1024
                    val remaining = minOf(
                        32L * 1024 * 1024 - cachedBytes,
                        systemRemaining / 3,
                    )
                    SfntFontData.extract(
                        font.buffer,
                        font.ttcIndex,
                        fontVariations,
                        selection.weight,
                        tags,
                        remaining,
                    ).also { cachedBytes += it.size }
                }
                // Keyed by the SHA-256 of the bytes, so identical output from different selections
                // appears once per family.
                fonts.putIfAbsent(
                    MessageDigest.getInstance("SHA-256").digest(bytes).hex(),
                    bytes,
                )
                // If the hash was already present, the last key is an earlier one that was already
                // counted, so nothing is added.
                if (distinctFonts.add(fonts.keys.last())) {
                    totalBytes += bytes.size
                }
                // This caps the distinct bytes at 32 MiB; exceeding it throws and leads to an
                // unavailable reply.
                require(totalBytes <= 32L * 1024 * 1024) {
                    "System font snapshot exceeds memory budget"
                }
            }
            // The ordered list of hashes identifies a family, and a list equal to an earlier
            // family's list drops that family.
            val signature = fonts.keys.toList()
            if (!familySignatures.add(signature)) {
                return@mapIndexedNotNull null
            }
            // Embedding the fingerprint gives every changed snapshot new family names.
            mapOf("name" to "NornelioSystem_${fingerprint}_$familyIndex", "fonts" to fonts.values.toList())
        }
        Log.i("NornelioSystemFont", "Native snapshot: ${families.size} families, $totalBytes bytes; sources=${
            selections.map { "${it.font.file}#${it.font.ttcIndex}" }.distinct()
        }")
        return mapOf("fingerprint" to fingerprint, "families" to families, "variations" to variations)
    }

    /**
     * Gives two lowercase hex digits per byte; masking with 0xff stops negative bytes from
     * sign-extending.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
