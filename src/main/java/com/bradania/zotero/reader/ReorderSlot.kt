package com.bradania.zotero.reader

/** A cell's current slot along the row's main axis. */
data class ReorderSlot<K>(val key: K, val start: Float, val width: Float) {
    val end get() = start + width
    /**
     * Neighbours' centres are what landingIndex tests the grabbed cell's edges against.
     */
    val center get() = start + width / 2f
}
