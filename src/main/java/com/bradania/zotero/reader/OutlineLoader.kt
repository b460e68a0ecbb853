package com.bradania.zotero.reader

import com.bradania.zotero.pdf.OpenPdfDocument

/** The document's outline: its own, or, when it has none, one estimated from the AST (flagged
 *  estimated; empty when no AST is available). */
internal class OutlineLoader(private val doc: OpenPdfDocument, private val structure: ReaderStructure) {
    suspend fun load() {
        val real = doc.outline()
        // An empty outline from the document counts as no outline, so an estimate replaces it.
        if (real.isNotEmpty()) {
            structure.outlineEstimated = false
            structure.outlineEntries = real
        } else {
            val est = structure.loadAst()?.estimatedOutline().orEmpty()
            // The outline stays flagged estimated even when the list is empty because no AST
            // loaded.
            structure.outlineEstimated = true
            structure.outlineEntries = est
        }
    }
}
