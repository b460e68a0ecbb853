/*
 * Turns a PDF page link into where a tap on it leads, preferring an in-range destination page over
 * the URI.
 */
package com.bradania.zotero.reader

import com.bradania.zotero.pdf.OpenPdfDocument

/** What one link box hits: either a page inside the document, or a web address outside it. */
sealed class LinkTarget {
    /**
     * pageY carries the link's destY unchanged, so it may be null.
     */
    data class Page(val pageIndex: Int, val pageY: Float?) : LinkTarget()
    data class External(val uri: String) : LinkTarget()

    companion object {
        /** The in-range page if there is one, else the link's URI if [ReaderLinks.safeExternalUri]
         * accepts it, else null. */
        fun of(link: OpenPdfDocument.PageLink, pageCount: Int): LinkTarget? {
            val destPageIndex = link.destPageIndex
            // A page index outside 0 until pageCount, such as 5 in a five-page document, falls
            // through to the URI.
            if (destPageIndex != null && destPageIndex.toInt() in 0 until pageCount) {
                return Page(destPageIndex.toInt(), link.destY)
            }
            return link.uri?.let { ReaderLinks.safeExternalUri(it) }?.let { External(it) }
        }
    }
}
