/*
 * Orders strings numerically; any string that does not parse as an Int sorts last, tied with the
 * others.
 */
package com.bradania.zotero.zotero

internal class CreatedKeyComparator : Comparator<String> {
    override fun compare(left: String, right: String): Int {
        val leftKey = left.toIntOrNull() ?: Int.MAX_VALUE
        val rightKey = right.toIntOrNull() ?: Int.MAX_VALUE
        return compareValues(leftKey, rightKey)
    }
}
