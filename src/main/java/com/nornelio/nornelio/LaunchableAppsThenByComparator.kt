package com.nornelio.nornelio

import java.util.Locale

// Applies the previous comparator first and breaks ties by case-insensitive app name.
class LaunchableAppsThenByComparator<T : Map<String, *>>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val compared = previous.compare(a, b)
        if (compared != 0) return compared
        // This is reached only on ties. A missing or non-String name makes the cast throw.
        val aName = (a["name"] as String).lowercase(Locale.ROOT)
        val bName = (b["name"] as String).lowercase(Locale.ROOT)
        return compareValues(aName, bName)
    }
}
