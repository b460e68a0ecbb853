package com.bradania.zotero.reading

import com.bradania.zotero.core.CorePageGlyphs
import com.bradania.zotero.core.CorePdfDocument

/** Reads one page's glyphs with the core's default options. */
internal suspend fun CorePdfDocument.loadPageGlyphs(page: Int): CorePageGlyphs? =
    glyphs(page)
