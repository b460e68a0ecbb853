package com.bradania.zotero.reading

import com.bradania.zotero.core.CoreEmbeddedStructure
import com.bradania.zotero.core.CorePdfDocument

/** Reads the document's embedded structure for the given page count. */
internal suspend fun CorePdfDocument.loadEmbeddedStructure(pages: Int): CoreEmbeddedStructure? =
    embeddedStructure(pages)
