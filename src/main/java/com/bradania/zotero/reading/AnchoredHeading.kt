/*
 * Plain holder for a heading's block id, level, promoted flag and font size, with no behaviour of
 * its own.
 */
package com.bradania.zotero.reading

internal class AnchoredHeading(
    val blockId: String,
    val level: Int,
    val promoted: Boolean,
    val fontSize: Float,
)
