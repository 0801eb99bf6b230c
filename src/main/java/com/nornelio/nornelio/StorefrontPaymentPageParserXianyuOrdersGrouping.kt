/*
 * Groups plain strings by their own value, so equal strings fall into one group.
 */
package com.nornelio.nornelio

private class StorefrontPaymentPageParserXianyuOrdersGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> {
        return source.iterator()
    }
    override fun keyOf(element: String): String = element
}
