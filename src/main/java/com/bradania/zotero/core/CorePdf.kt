package com.bradania.zotero.core

import java.io.File

/**
 * Opens PDF documents through the native core. Returns null when the core
 * is not present or the engine rejects the document.
 */
object CorePdf {

    /**
     * A handle of zero or below means the engine refused the document. No native call is made when
     * the core is absent.
     */
    fun open(bytes: ByteArray): CorePdfDocument? {
        if (!CoreEntryPoints.present) return null
        val h = BradaniaCore.pdfOpen(bytes)
        return if (h <= 0) null else CorePdfDocument(h)
    }

    fun open(file: File): CorePdfDocument? {
        if (!CoreEntryPoints.present) return null
        val h = BradaniaCore.pdfOpenPath(file.path)
        return if (h <= 0) null else CorePdfDocument(h)
    }

    /**
     * Wraps a handle from any opener under the same rules as [open].
     */
    internal fun adopt(open: () -> Long): CorePdfDocument? {
        if (!CoreEntryPoints.present) return null
        val h = open()
        return if (h <= 0) null else CorePdfDocument(h)
    }
}
