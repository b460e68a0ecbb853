package com.bradania.zotero.library

/// Orders map entries by value, largest first.
class DescendingValueComparator<T : Comparable<T>> : Comparator<Map.Entry<String, T>> {
    /**
     * Swapping the operands reverses natural order; equal values still return zero.
     */
    override fun compare(o1: Map.Entry<String, T>, o2: Map.Entry<String, T>): Int =
        o2.value.compareTo(o1.value)
}
