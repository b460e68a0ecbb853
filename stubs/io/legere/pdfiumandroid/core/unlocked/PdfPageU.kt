/*
 * Stands in for io.legere.pdfiumandroid.core.unlocked.PdfPageU/PdfTextPageU, the engine's raw
 * native page handles that pdf/PdfiumPointers reads by reflection for the native probes. A page of
 * the PDFBox-backed replacement is handed out under a handle, which the native core's replacement
 * (stubs/bradania/jni) turns back into the PDFBox page; documents and text pages have no handle
 * (0), so the probes that need one answer nothing.
 */
package io.legere.pdfiumandroid.core.unlocked

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.apache.pdfbox.pdmodel.PDPage

/** A document's native handle. */
class PdfDocumentU(val mNativeDocPtr: Long)

/** A page's native handle and its document. */
class PdfPageU(val doc: PdfDocumentU, val pagePtr: Long) {
    companion object {
        private val last = AtomicLong()
        private val open = ConcurrentHashMap<Long, PDPage>()

        /** A new handle for [page], good until [release]. */
        internal fun handOut(page: PDPage): Long = last.incrementAndGet().also { open[it] = page }

        /** Lets go of the handle [pagePtr]. */
        internal fun release(pagePtr: Long) {
            open.remove(pagePtr)
        }

        /** The PDFBox page behind [pagePtr]; null for a handle that no open page holds. */
        fun pdfBoxPage(pagePtr: Long): PDPage? = open[pagePtr]
    }
}

/** A text page's native handle. */
class PdfTextPageU(val pagePtr: Long)
