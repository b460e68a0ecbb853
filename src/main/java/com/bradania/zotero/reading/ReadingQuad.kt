package com.bradania.zotero.reading

/** A quad's box on a page, in page-space PDF points. */
data class ReadingQuad(
    val page: Int,
    val box: ReadingPdfBox,
)
