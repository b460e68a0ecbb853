/*
 * Holds a group count and the stored strokes keyed by page number.
 */
package com.bradania.zotero.ink

class PdfSurface(
    val groupCount: Int,
    val pages: Map<Int, List<StoredStroke>>,
)
