package com.bradania.zotero.rename

/**
 * PDF text facts.
 * linkUrls : URL strings found in the document.
 * title/subject/keywords : PDF document metadata.
 * searchableText : extracted text.
 * firstPageRuns : first-page text runs with point sizes.
 */
data class PaperPdfText(
    val linkUrls: List<String> = emptyList(),
    val title: String? = null,
    val subject: String? = null,
    val keywords: String? = null,
    val searchableText: String = "",
    val firstPageRuns: List<PaperPdfText.TextRun> = emptyList(),
) {
    /**
     * One first-page text run with the point size it was set in.
     */
    data class TextRun(val pointSize: Double, val text: String)
}
