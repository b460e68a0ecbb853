package com.bradania.zotero.reading

import com.bradania.zotero.pdf.OpenPdfDocument

/** What a scroll is asking for. */
sealed interface ReadingScrollTarget {
    /** A page by number; [resume] defaults to false. */
    data class Page(val page: Int, val resume: Boolean = false) : ReadingScrollTarget

    /** An outline entry of the PDF; identity is [entry]. */
    data class Outline(val entry: OpenPdfDocument.OutlineEntry) : ReadingScrollTarget

    /** A block by id, with a character offset inside it. */
    data class Block(val id: String, val characterIndex: Int = 0) : ReadingScrollTarget
}
