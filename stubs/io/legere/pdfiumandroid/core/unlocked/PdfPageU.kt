/*
 * Stands in for io.legere.pdfiumandroid.core.unlocked.PdfPageU/PdfTextPageU, the engine's raw
 * native page handles that pdf/PdfiumPointers reads by reflection for the native probes. PDFBox
 * pages have no native handle, so the replacement hands none out and PdfiumPointers reads 0.
 */
package io.legere.pdfiumandroid.core.unlocked

/** A document's native handle. */
class PdfDocumentU(val mNativeDocPtr: Long)

/** A page's native handle and its document. */
class PdfPageU(val doc: PdfDocumentU, val pagePtr: Long)

/** A text page's native handle. */
class PdfTextPageU(val pagePtr: Long)
