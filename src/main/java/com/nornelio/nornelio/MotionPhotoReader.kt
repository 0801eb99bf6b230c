/*
 * Copies an MP4 video embedded in a still image out to its own file, and deletes the output if
 * copying fails. For files starting with FF D8, videoRange finds the first FF D9 pair, tries the
 * offsets declared in the leading metadata text, and then searches backwards for an "ftyp"
 * signature. Other files go to the box walk in heifVideoRange. isMp4At confirms every candidate by
 * its ftyp box header.
 */
package com.nornelio.nornelio

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile

object MotionPhotoReader {
    fun extractVideo(image: File, video: File): File? {
        // Null means no video was found; copy failures and truncation are rethrown instead.
        val range = videoRange(image) ?: return null
        return runCatching {
            RandomAccessFile(image, "r").use { source ->
                video.outputStream().use { destination ->
                    source.seek(range.start)
                    val buffer = ByteArray(65_536)
                    var remaining = range.end - range.start
                    while (remaining > 0) {
                        // A 100,000-byte span reads 65,536 bytes, then the remaining 34,464.
                        val count = source.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        // A -1 from read means the file ended early; check then throws, which
                        // triggers the delete below.
                        check(count > 0) { "Truncated motion video" }
                        destination.write(buffer, 0, count)
                        remaining -= count
                    }
                }
            }
            video
        }.onFailure {
            video.delete()
        }.getOrThrow()
    }

    private fun videoRange(image: File): VideoRange? {
        val size = image.length()
        if (size < 12) return null
        val jpegEnd = jpegEnd(image) ?: return heifVideoRange(image)
        val metadataOffset = jpegEnd + 1
        // This is the offset just after the FF D9 marker; if it equals size, nothing follows the
        // JPEG.
        if (metadataOffset == size) return null
        val metadata = RandomAccessFile(image, "r").use { file ->
            val buffer = ByteArray(minOf(size, 512 * 1_024L).toInt())
            file.readFully(buffer)
            String(buffer, Charsets.ISO_8859_1)
        }
        // Reversed so the last declared value is tried first.
        val declaredOffsets = Regex("""(?:MicroVideoOffset|Item:Length)\s*=\s*["'](\d+)""")
            .findAll(metadata)
            .mapNotNull { it.groupValues.getOrNull(1)?.toLongOrNull() }
            .toList()
            .asReversed()
        declaredOffsets.forEach { offset ->
            val candidateStart = size - offset
            if (candidateStart > jpegEnd && isMp4At(image, candidateStart)) {
                return VideoRange(candidateStart, size)
            }
        }
        return findMp4Start(image, metadataOffset)?.let { start ->
            VideoRange(start, size)
        }
    }

    private fun heifVideoRange(image: File): VideoRange? = RandomAccessFile(image, "r").use { file ->
        val size = file.length()
        if (size < 16) return null
        file.seek(4)
        if (file.readInt() != 0x66_74_79_70) return null
        val brand = file.readInt()
        val motionBrands = setOf(
            0x68_65_69_63, // heic
            0x68_65_69_78, // heix
            0x68_65_76_63, // hevc
            0x68_65_76_78, // hevx
            0x6D_69_66_31, // mif1
            0x6D_73_66_31, // msf1
            0x61_76_69_66, // avif
            0x61_76_69_73, // avis
        )
        if (brand !in motionBrands) return null
        var position = 0L
        // Each top-level box header is an unsigned 32-bit size followed by a 4-byte type.
        while (position <= size - 8) {
            file.seek(position)
            var boxSize = file.readInt().toLong() and 0xFF_FF_FF_FFL
            val type = file.readInt()
            // A size of 1 means a 64-bit size follows, so the header is 16 bytes; a size of 0
            // means the box runs to the end of the file.
            val headerSize = if (boxSize == 1L) 16L else 8L
            if (size - position < headerSize) break
            if (boxSize == 0L) boxSize = size - position
            else if (boxSize == 1L) boxSize = file.readLong()
            // Bad sizes end the walk; since boxSize is at least 8, position always advances.
            if (boxSize < headerSize || boxSize > size - position) break
            // "mpvd" box holds the embedded motion video
            if (type == 0x6D_70_76_64) {
                val start = position + headerSize
                val end = position + boxSize
                return if (isMp4At(image, start, end)) VideoRange(start, end) else null
            }
            // A later ftyp box is taken as an appended MP4 that runs to the end of the file.
            if (position > 0 && type == 0x66_74_79_70 && isMp4At(image, position)) {
                return VideoRange(position, size)
            }
            position += boxSize
        }
        null
    }

    private fun jpegEnd(image: File): Long? = FileInputStream(image).use { input ->
        val buffer = ByteArray(65_536)
        var offset = 0L
        var previous = -1
        while (true) {
            val count = input.read(buffer)
            if (count < 0) return@use null
            var index = 0
            if (offset == 0L && (count < 2 || buffer[0] != 0xFF.toByte() || buffer[1] != 0xD8.toByte())) return@use null
            while (index < count) {
                val current = buffer[index].toInt() and 0xFF
                // previous carries across reads, so FF at offset 65,535 and D9 at 65,536 returns
                // 65,536.
                if (previous == 0xFF && current == 0xD9) return@use offset + index
                previous = current
                index += 1
            }
            offset += count
        }
        null
    }

    private fun findMp4Start(image: File, minimumStart: Long): Long? {
        RandomAccessFile(image, "r").use { file ->
            val size = file.length()
            // The 1 MiB windows are read backwards from the end, plus 3 bytes so signatures
            // straddling a window edge stay whole.
            val chunk = ByteArray(1_048_579)
            val signature = "ftyp".toByteArray(Charsets.ISO_8859_1)
            var end = size
            while (end > minimumStart) {
                val start = maxOf(minimumStart, end - 1_048_576)
                file.seek(start)
                val read = file.read(chunk, 0, minOf(chunk.size.toLong(), size - start).toInt())
                // Matches nearest the end are tried first; starting index at 4 keeps the size
                // field, four bytes before the signature, inside the window, and the next window
                // ends at start + 4 to cover the skipped positions.
                for (index in read - 4 downTo 4) {
                    if (
                        chunk[index] == signature[0] && chunk[index + 1] == signature[1] &&
                        chunk[index + 2] == signature[2] && chunk[index + 3] == signature[3]
                    ) {
                        val candidate = start + index - 4
                        if (isMp4At(image, candidate)) return candidate
                    }
                }
                if (start == minimumStart) break
                end = start + 4
            }
        }
        return null
    }

    private fun isMp4At(image: File, start: Long, end: Long = image.length()): Boolean {
        if (start < 0 || end - start < 16) return false
        return RandomAccessFile(image, "r").use { file ->
            file.seek(start)
            val boxSize = file.readInt().toLong() and 0xFF_FF_FF_FFL
            // The box size must be at least 16 and fit within the span, and the type that follows
            // must be ftyp.
            boxSize >= 16 && boxSize <= end - start && file.readInt() == 0x66_74_79_70
        }
    }

    private data class VideoRange(val start: Long, val end: Long)
}
