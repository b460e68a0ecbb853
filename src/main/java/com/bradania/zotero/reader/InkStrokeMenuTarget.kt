/*
 * Pairs a page index with the ids of strokes on it.
 */
package com.bradania.zotero.reader

data class InkStrokeMenuTarget(
    val pageIndex: Int,
    val strokeIds: List<String>,
)
