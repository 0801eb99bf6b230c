package com.nornelio.nornelio

import kotlin.math.abs

object PaymentOcrGeometry {
    fun rows(lines: List<PaymentOcrLine>): List<String> {
        val pending = lines.filter { it.text.isNotBlank() }.sortedBy { it.top }.toMutableList()
        val output = mutableListOf<String>()
        while (pending.isNotEmpty()) {
            val seed = pending.removeAt(0)
            val seedCenter = (seed.top + seed.bottom) / 2
            val row = mutableListOf(seed)
            val iterator = pending.iterator()
            while (iterator.hasNext()) {
                val line = iterator.next()
                val center = (line.top + line.bottom) / 2
                // Half the shorter line's height, e.g. heights 20 and 10 give 5.
                val threshold = minOf(seed.bottom - seed.top, line.bottom - line.top).coerceAtLeast(1) / 2
                // Compared with the seed's center, not the row's, so a row never drifts.
                if (abs(center - seedCenter) <= threshold) {
                    row += line
                    iterator.remove()
                }
            }
            output += row.sortedBy { it.left }.joinToString(" ") { it.text.trim() }
        }
        return output
    }

    fun observations(lines: List<PaymentOcrObservation>): List<String> =
        rows(lines.map { PaymentOcrLine(it.text, it.left, it.top, it.bottom) })
}
