/*
 * Wraps a merchant list as a function that returns the merchant at an index.
 */
package com.nornelio.nornelio

private class StorefrontPaymentPageParserXianyuMerchantGetter(private val merchants: List<String>) : (Int) -> String {
    override fun invoke(merchantIndex: Int): String {
        return merchants[merchantIndex]
    }
}
