/*
 * Lazily creates one closeable recognizer and shares it under a lock. It closes the recognizer on
 * reset.
 */
package com.nornelio.nornelio

internal class PaymentOcrRecognizerCache<T : AutoCloseable>(private val create: () -> T) {
    private var current: T? = null

    @Synchronized
    fun get(): T = current ?: create().also { current = it }

    @Synchronized
    fun invalidate(failed: T) {
        // The identity check stops a failure reported for an older instance from discarding a
        // newer one.
        if (current === failed) reset()
    }

    @Synchronized
    fun reset() {
        val old = current
        current = null
        old?.close()
    }
}
