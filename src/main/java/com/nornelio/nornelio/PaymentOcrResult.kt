package com.nornelio.nornelio

/**
 * One OCR pass over a screenshot: the first-pass text, the boxes it came from, the lines in
 * reading order and, after an amount reread, its status ("recovered" or "unresolved").
 */
data class PaymentOcrResult(
    val rawText: String,
    val observations: List<PaymentOcrObservation>,
    val lines: List<String>,
    val engine: String,
    val status: String? = null,
) {
    /** The lines were rebuilt from boxes rather than taken as the engine gave them. */
    val usedGeometry: Boolean get() = observations.isNotEmpty()

    /** The amount reread's status, or null when no amount was reread. */
    val amountRecovery: String? get() = status

    /**
     * The mean confidence of the boxes whose text is part of the merchant name, or null when no
     * box with a confidence holds any of it.
     */
    fun merchantConfidence(merchant: String?): Double? {
        val name = merchant?.replace(Regex("\\s+"), "")?.takeIf(String::isNotEmpty) ?: return null
        return observations.filter { observation ->
            val text = observation.text.replace(Regex("\\s+"), "")
            text.isNotEmpty() && (name.contains(text) || text.contains(name))
        }.mapNotNull { it.confidence?.toDouble() }.takeIf(List<Double>::isNotEmpty)?.average()
    }

    fun rawDetails(): Map<String, Any?> = mapOf(
        "engine" to engine,
        "observations" to observations.map(PaymentOcrObservation::diagnostic),
    )

    fun orderedDetails(): Map<String, Any?> = mapOf(
        "engine" to engine,
        "usedGeometry" to usedGeometry,
        "amountRecovery" to amountRecovery,
        "lines" to lines,
    )
}
