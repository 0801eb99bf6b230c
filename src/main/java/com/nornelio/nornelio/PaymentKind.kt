/*
 * Lists three payment kinds, each paired with the display label string stored beside it.
 */
package com.nornelio.nornelio

internal enum class PaymentKind(val label: String) {
    payment("消费"),
    transfer("转账"),
    redPacket("红包"),
}
