package com.bradania.zotero.reading

/**
 * The key with the largest count. Ties break to the LARGER key deterministically.
 *
 * @return the key that appears most often in this map, or null if the map is empty
 * @receiver each candidate value and its occurrence count
 */
internal fun <K : Comparable<K>> Map<K, Int>.keyWithLargestValue(): K? =
    entries.maxWithOrNull(compareBy({ it.value }, { it.key }))?.key
