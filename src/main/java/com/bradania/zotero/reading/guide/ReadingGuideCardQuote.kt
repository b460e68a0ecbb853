package com.bradania.zotero.reading.guide

import com.bradania.zotero.ai.PaperCardPassage

/**
 * A card field's quote and the passage it lands on, or null when there is none to jump to.
 */
data class ReadingGuideCardQuote(val text: String, val passage: PaperCardPassage?)
