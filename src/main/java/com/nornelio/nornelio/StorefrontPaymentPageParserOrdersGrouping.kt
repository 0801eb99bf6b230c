/*
 * Groups parser orders by a key built from each order's payment merchant and amount, for use with
 * Kotlin's Grouping operations such as eachCount.
 */
package com.nornelio.nornelio

private class StorefrontPaymentPageParserOrdersGrouping(
    private val source: Iterable<StorefrontPaymentPageParser.Order>,
) : Grouping<StorefrontPaymentPageParser.Order, Any> {
    override fun sourceIterator(): Iterator<StorefrontPaymentPageParser.Order> {
        return source.iterator()
    }
    override fun keyOf(element: StorefrontPaymentPageParser.Order): Any {
        // A null merchant becomes an empty string, so orders without one are still keyed by
        // amount.
        val paymentMerchant = element.payment.merchant ?: ""
        return StorefrontPaymentPageParser.meituanMerchantAmountKey(paymentMerchant, element.payment.amount)
    }
}
