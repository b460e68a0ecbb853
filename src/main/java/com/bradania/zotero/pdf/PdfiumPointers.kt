/*
 * Pulls raw native pointers out of the library's suspend wrappers by reflection; every function
 * returns 0L when the accessor is missing or throws, or when the result isn't the expected
 * unlocked type.
 */
package com.bradania.zotero.pdf

import io.legere.pdfiumandroid.core.unlocked.PdfPageU
import io.legere.pdfiumandroid.core.unlocked.PdfTextPageU
import io.legere.pdfiumandroid.suspend.PdfPageKt
import io.legere.pdfiumandroid.suspend.PdfTextPageKt

object PdfiumPointers {

    private const val ACCESSOR = "getPage\$pdfiumandroid"

    // Reads the library's internal unlocked object through its mangled accessor; null when unavailable.
    private fun unlocked(wrapper: Any): Any? = try {
        wrapper.javaClass.getMethod(ACCESSOR).invoke(wrapper)
    } catch (_: Throwable) {
        null
    }

    fun page(page: PdfPageKt): Long = (unlocked(page) as? PdfPageU)?.pagePtr ?: 0L

    /**
     * Returns the native pointer of the document that owns the page, not of the page itself.
     */
    fun documentFile(page: PdfPageKt): Long =
        (unlocked(page) as? PdfPageU)?.doc?.mNativeDocPtr ?: 0L

    fun textPage(textPage: PdfTextPageKt): Long = (unlocked(textPage) as? PdfTextPageU)?.pagePtr ?: 0L
}
