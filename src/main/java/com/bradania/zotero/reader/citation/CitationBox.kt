package com.bradania.zotero.reader.citation

import com.bradania.zotero.reader.ViewRect
import com.bradania.zotero.reading.citation.CitationMention

/**
 * A clickable rectangle in view coordinates: a citation mention's page rect projected through the
 * page->view matrix.
 */
data class CitationBox(
    override val left: Float,
    override val top: Float,
    override val right: Float,
    override val bottom: Float,
    val mention: CitationMention,
) : ViewRect
