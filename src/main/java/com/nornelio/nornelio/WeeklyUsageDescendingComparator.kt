package com.nornelio.nornelio

// Orders app entries by weekly usage seconds, highest first; a missing value counts as zero.
class WeeklyUsageDescendingComparator<T : Map<String, *>> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Values that are not Int, including Long, also count as zero.
        val bUsage = (b["weeklyUsageSeconds"] as? Int) ?: 0
        val aUsage = (a["weeklyUsageSeconds"] as? Int) ?: 0
        return compareValues(bUsage, aUsage)
    }
}
