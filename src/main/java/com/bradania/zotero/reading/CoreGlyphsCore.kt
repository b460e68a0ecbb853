package com.bradania.zotero.reading

import com.bradania.zotero.core.CorePdfDocument
import com.bradania.zotero.pdf.OpenPdfDocument

/** Opens the glyph-reading core document for one open document. */
internal suspend fun OpenPdfDocument.coreGlyphsCore(): CorePdfDocument? =
    openCoreGlyphs()
