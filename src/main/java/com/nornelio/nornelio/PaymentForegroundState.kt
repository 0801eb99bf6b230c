/*
 * Holds the most recently resumed app. A pause clears it only when both package and class match,
 * so pausing a different activity leaves the current one in place.
 */
package com.nornelio.nornelio

class PaymentForegroundState {
    var current: PaymentForegroundApp? = null
        private set

    fun resumed(app: PaymentForegroundApp) {
        current = app
    }

    fun paused(app: PaymentForegroundApp) {
        if (
            current?.packageName == app.packageName &&
            current?.className == app.className
        ) {
            current = null
        }
    }

    fun clear() {
        current = null
    }
}
