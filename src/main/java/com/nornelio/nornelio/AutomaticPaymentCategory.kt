/*
 * Holds a payment category's id and name together with its root category's.
 */
package com.nornelio.nornelio

data class AutomaticPaymentCategory(
    val rootId: String,
    val rootName: String,
    val id: String,
    val name: String,
)
