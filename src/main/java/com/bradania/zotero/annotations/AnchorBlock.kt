/*
 * Holds one document block: its text, quads, line map, section path and optional fingerprint.
 */
package com.bradania.zotero.annotations

data class AnchorBlock(
    val id: String,
    val kind: String,
    val text: String?,
    val quads: List<AnnotationPosition>,
    val lineMap: List<AnchorLine> = emptyList(),
    val sectionPath: List<String> = emptyList(),
    val fingerprint: ULong? = null,
)
