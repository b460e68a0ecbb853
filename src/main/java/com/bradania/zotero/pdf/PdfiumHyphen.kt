/*
 * Holds two codes, each exposed both as an Int and as a Char.
 */
package com.bradania.zotero.pdf

object PdfiumHyphen {

    const val PAGE_TEXT = 0xFFFE

    const val CHAR_LIST = 2

    val PAGE_TEXT_CHAR: Char = PAGE_TEXT.toChar()

    val CHAR_LIST_CHAR: Char = CHAR_LIST.toChar()
}
