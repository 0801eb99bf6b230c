/*
 * Drops scan requests while one is queued or running, so at most one scan is in flight.
 */
package com.nornelio.nornelio

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class PaymentScanCoalescer(private val executor: Executor) {
    private val pending = AtomicBoolean(false)

    fun request(scan: () -> Unit) {
        if (!pending.compareAndSet(false, true)) return
        try {
            executor.execute {
                try {
                    scan()
                } finally {
                    pending.set(false)
                }
            }
        } catch (error: Throwable) {
            // The flag is reset when the executor rejects the task, so a failed submit does not
            // block later requests.
            pending.set(false)
            throw error
        }
    }
}
