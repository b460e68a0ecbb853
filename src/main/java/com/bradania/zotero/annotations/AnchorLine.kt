package com.bradania.zotero.annotations

/** One placed line of an anchor's text. */
data class AnchorLine(
    val pageIndex: Int,
    /** UTF-16 start index of the line's text in the PDF text. */
    val pdfStartIndex: Int,
    /** UTF-16 length of the line's text. */
    val utf16Length: Int,
    /** Where this line's text starts within its block's text. */
    val blockTextOffset: Int,
    val insertedSpaces: List<Int> = emptyList(),
    val omittedCharacters: List<Int> = emptyList(),
)
