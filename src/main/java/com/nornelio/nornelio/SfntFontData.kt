/*
 * Rebuilds one SFNT face from a single font or a collection into a standalone font byte array. It
 * reads the chosen face's table directory, drops DIGITAL_SIGNATURE, copies the other tables sorted
 * by tag, and may patch variation-axis tags, weight and style bits. It then writes a fresh
 * directory with recomputed checksums. Each table is copied to its own array and patched in place
 * through ByteBuffer wrappers, so every patch must finish before the output loop computes
 * per-table checksums. The head checksum adjustment is zeroed first and written last, once the
 * whole-file sum is known.
 */
package com.nornelio.nornelio

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object SfntFontData {
    /**
     * Extracts one SFNT face and, when variation axes are supplied, validates each value against
     * that face's fvar bounds and renames those axes to their native aliases.
     */
    fun extract(
        source: ByteBuffer,
        faceIndex: Int,
        axes: Map<String, Float>,
        weight: Int,
        axisNames: Map<String, String> = emptyMap(),
        maxBytes: Long = 32L shl 20,
    ): ByteArray {
        // SourceTable locates a table inside the source; Table owns a copied byte array that later
        // steps modify in place.
        data class SourceTable(val tag: Int, val offset: Int, val length: Int)
        data class Table(val tag: Int, val bytes: ByteArray)

        // The duplicate leaves the caller's position and limit untouched; clear exposes the buffer
        // from index zero, and every later read uses absolute indexes.
        val data = source.duplicate().order(ByteOrder.BIG_ENDIAN)
        data.clear()
        require(data.limit() >= 12 && faceIndex >= 0)
        // A collection keeps its face count at byte 8 and a 4-byte directory offset per face from
        // byte 12, so face 2 is read at byte 20; a single font accepts only face 0, with its
        // directory at byte 0.
        val directoryOffset = if (data.getInt(0) == TTC) {
            val faceCount = data.getInt(8)
            require(faceCount in 1..256 && faceIndex < faceCount && 12L + faceCount * 4 <= data.limit())
            data.getInt(12 + faceIndex * 4)
        } else {
            require(faceIndex == 0)
            0
        }
        require(directoryOffset >= 0 && directoryOffset.toLong() + 12 <= data.limit())
        val version = data.getInt(directoryOffset)
        require(version == 0x00010000 || version == 0x4f54544f)
        val tableCount = data.getShort(directoryOffset + 4).toInt() and 0xffff
        // Each table record is 16 bytes after the 12-byte header, so 10 tables need 172 bytes from
        // the directory start; the sum is taken in Long to avoid overflow.
        require(tableCount in 1..256 && directoryOffset.toLong() + 12 + tableCount * 16 <= data.limit())

        val sourceTables = (0 until tableCount).mapNotNull { index ->
            val recordOffset = directoryOffset + 12 + index * 16
            val tag = data.getInt(recordOffset)
            val offset = data.getInt(recordOffset + 8)
            val length = data.getInt(recordOffset + 12)
            // The stored checksum at +4 is not read because every table's checksum is recomputed
            // on output.
            require(offset >= 0 && length >= 0 && offset.toLong() + length <= data.limit())
            if (tag == DIGITAL_SIGNATURE) null else SourceTable(tag, offset, length)
        }.sortedBy { it.tag }
        // Sorting plus this check gives strictly ascending output tags, and a repeated tag fails
        // instead of being written twice.
        require(sourceTables.map { it.tag }.toSet().size == sourceTables.size)
        // Each table is padded to a multiple of 4, so tables of 5 and 8 bytes give 12 + 32 + 8 + 8
        // = 60 bytes.
        val outputSize = 12L + sourceTables.size * 16 + sourceTables.sumOf {
            ((it.length.toLong() + 3) / 4) * 4
        }
        // The cap is the smaller of maxBytes and 32 MiB, so a larger maxBytes cannot raise it.
        require(outputSize <= minOf(maxBytes, 32L shl 20)) {
            "System font exceeds memory budget"
        }
        val tables = sourceTables.map { table ->
            val bytes = ByteArray(table.length)
            val slice = data.duplicate()
            slice.position(table.offset)
            slice.get(bytes)
            Table(table.tag, bytes)
        }

        val fvar = tables.firstOrNull { it.tag == FVAR }
        // Variation, OS2 and STAT patching runs only when the face has FVAR and at least one axis
        // value was supplied; otherwise only the head steps below apply.
        if (fvar != null && axes.isNotEmpty()) {
            val fvarData = ByteBuffer.wrap(fvar.bytes).order(ByteOrder.BIG_ENDIAN)
            require(fvarData.limit() >= 16 && fvarData.getInt(0) == 0x00010000)
            val axesOffset = fvarData.getShort(4).toInt() and 0xffff
            val axisCount = fvarData.getShort(8).toInt() and 0xffff
            val axisSize = fvarData.getShort(10).toInt() and 0xffff
            // Each axis record is at least 20 bytes, with the tag at +0, the minimum at +4 and the
            // maximum at +12 as 16.16 fixed values.
            require(axisSize >= 20 && axesOffset.toLong() + axisCount * axisSize <= fvarData.limit())
            for (index in 0 until axisCount) {
                val recordOffset = axesOffset + index * axisSize
                val tagBits = fvarData.getInt(recordOffset)
                val tag = (0..3).map { ((tagBits ushr (24 - it * 8)) and 0xff).toChar() }.joinToString("")
                // Supplied axes the face lacks are ignored, and face axes with no supplied value
                // keep their tag.
                val value = axes[tag] ?: continue
                require(value.isFinite())
                val minimum = fvarData.getInt(recordOffset + 4).toLong()
                val maximum = fvarData.getInt(recordOffset + 12)
                // Truncates to 16.16 fixed, so 400.0 becomes 26,214,400, then checks it against
                // the stored signed bounds.
                val normalized = (value * 65_536.0).toLong()
                require(normalized in minimum..maximum.toLong())
                val alias = checkNotNull(axisNames[tag]) { "Missing native variation alias" }
                require(alias.length == 4 && alias.all { it.code in 32..126 })
                // Packs the alias big-endian, one character per byte, overwriting the tag inside
                // fvar.bytes so the change reaches the output.
                fvarData.putInt(recordOffset, alias.fold(0) { value, c -> (value shl 8) or c.code })
            }

            // OS2 must exist here with at least 64 bytes. The weight goes to offset 4, the 0x0060
            // bits at offset 62 are cleared, and then 0x0020 is set for weight 700 or more, else
            // 0x0040.
            requireNotNull(tables.firstOrNull { it.tag == OS2 }?.bytes).also {
                require(it.size >= 64)
                val table = ByteBuffer.wrap(it).order(ByteOrder.BIG_ENDIAN)
                table.putShort(4, weight.toShort())
                table.putShort(62, (table.getShort(62).toInt() and 0xff9f or if (weight >= 700) 0x0020 else 0x0040).toShort())
            }
            // STAT is optional; every design-axis tag with an entry in axisNames is renamed,
            // including axes that had no supplied value.
            tables.firstOrNull { it.tag == STAT }?.bytes?.let {
                val stat = ByteBuffer.wrap(it).order(ByteOrder.BIG_ENDIAN)
                require(it.size >= 18)
                val recordSize = stat.getShort(4).toInt() and 0xffff
                val recordCount = stat.getShort(6).toInt() and 0xffff
                val recordOffset = stat.getInt(8)
                require(recordOffset >= 0 && recordSize >= 8 && recordOffset.toLong() + recordCount * recordSize <= it.size)
                for (index in 0 until recordCount) {
                    val offset = recordOffset + index * recordSize
                    val tagBits = stat.getInt(offset)
                    val tag = (0..3).map { ((tagBits ushr (24 - it * 8)) and 0xff).toChar() }.joinToString("")
                    val alias = axisNames[tag] ?: continue
                    stat.putInt(offset, alias.fold(0) { output, character -> (output shl 8) or character.code })
                }
            }
        }

        // head is required for every face. Its 4 bytes at offset 8 are zeroed so that both its
        // table checksum and the whole-file sum are taken with that field empty.
        requireNotNull(tables.firstOrNull { it.tag == HEAD }?.bytes).also {
            require(it.size >= 54)
            ByteBuffer.wrap(it).order(ByteOrder.BIG_ENDIAN).putInt(8, 0)
            if (fvar != null && axes.isNotEmpty()) {
                val head = ByteBuffer.wrap(it).order(ByteOrder.BIG_ENDIAN)
                // Bit 0 at offset 44 uses the same 700 threshold as OS2: it is set for 700 and
                // above and cleared below.
                head.putShort(44, (head.getShort(44).toInt() and -2 or if (weight >= 700) 1 else 0).toShort())
            }
        }

        val output = ByteBuffer.allocate(outputSize.toInt()).order(ByteOrder.BIG_ENDIAN)
        output.putInt(0, version)
        output.putShort(4, tables.size.toShort())
        // Search fields come from the largest power of two not above the table count: 10 tables
        // give 128, 3 and 32. head being required guarantees at least one table, so power is never
        // zero.
        val power = Integer.highestOneBit(tables.size)
        output.putShort(6, (power * 16).toShort())
        output.putShort(8, Integer.numberOfTrailingZeros(power).toShort())
        output.putShort(10, (tables.size * 16 - power * 16).toShort())
        var tableOffset = 12 + tables.size * 16
        var headOffset = 0
        tables.forEachIndexed { index, table ->
            val recordOffset = 12 + index * 16
            output.putInt(recordOffset, table.tag)
            output.putInt(recordOffset + 4, checksum(table.bytes).toInt())
            output.putInt(recordOffset + 8, tableOffset)
            output.putInt(recordOffset + 12, table.bytes.size)
            // Padding bytes between tables stay zero from allocate, which the whole-file sum
            // includes.
            output.position(tableOffset)
            output.put(table.bytes)
            if (table.tag == HEAD) headOffset = tableOffset
            tableOffset += ((table.bytes.size + 3) / 4) * 4
        }
        // bytes is the buffer's backing array, so the sum covers everything written above.
        val bytes = output.array()

        output.putInt(headOffset + 8, (0xB1B0AFBAL - checksum(bytes)).toInt())
        return output.array()
    }

    /**
     * Adds big-endian 32-bit words modulo 2^32 and zero-pads a trailing partial word, so bytes 01
     * 02 03 04 05 give 0x01020304 + 0x05000000 = 0x06020304.
     */
    private fun checksum(bytes: ByteArray): Long {
        var sum = 0L
        for (offset in 0 until bytes.size step 4) {
            var word = 0L
            repeat(4) {
                word = (word shl 8) or ((bytes.getOrNull(offset + it)?.toLong() ?: 0L) and 0xff)
            }
            sum = (sum + word) and 0xFFFF_FFFFL
        }
        return sum
    }

    /**
     * Each tag is its four bytes read as a big-endian Int, matching how directory record tags are
     * read.
     */
    private const val DIGITAL_SIGNATURE = 0x44534947
    private const val FVAR = 0x66766172
    private const val HEAD = 0x68656164
    private const val OS2 = 0x4F532F32
    private const val STAT = 0x53544154
    private const val TTC = 0x74746366
}
