/*
 * Pairs an outline node with its font size and optional numbering depths.
 */
package com.bradania.zotero.reading

internal class HeadingEntry(
    val fontSize: Float,
    val numberedLevel: Int?,
    val node: DocumentStructureEstimator.OutlineNode,
    val numberPieceDepth: Int? = null,
)
