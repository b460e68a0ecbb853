package com.bradania.zotero.reading

/**
 * Which text units belong to the document's reference list.
 *
 * - [inside]: per unit, whether it lies inside a detected reference region.
 * - [boundaryHeadings]: every detected list start.
 * - [promoted]: the promoted units.
 */
data class ReferenceList(
    val inside: List<Boolean>,
    val boundaryHeadings: List<Int>,
    val promoted: List<Int>,
)
