package com.bradania.zotero.pdf

/** ARGB colours of the PDF canvas. */
object PdfCanvas {
    /** The page sheet: opaque white. */
    const val PAGE = -1

    /** Around the pages: opaque #F5F0E6. */
    const val SURROUND = -659226
}
