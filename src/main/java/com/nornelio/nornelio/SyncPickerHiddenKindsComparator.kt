package com.nornelio.nornelio

// Orders visible kinds before hidden ones (false sorts before true).
internal class SyncPickerHiddenKindsComparator(
  private val hiddenKinds: Set<String>,
) : Comparator<Map.Entry<String, *>> {
  /**
   * Entries in the same group compare equal, so a stable sort keeps their existing order.
   */
  override fun compare(first: Map.Entry<String, *>, second: Map.Entry<String, *>): Int =
    compareValues(hiddenKinds.contains(first.key), hiddenKinds.contains(second.key))
}
