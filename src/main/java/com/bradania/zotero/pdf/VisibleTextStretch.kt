package com.bradania.zotero.pdf

/** The stretch of [text] that a character range covers. */
internal class VisibleTextStretch(private val text: String) : (IntRange) -> String {
    /**
     * The same text is reused for every range passed in.
     */
    override fun invoke(range: IntRange): String = OpenPdfDocument.stretch(text, range)
}
