package com.bradania.zotero.ui

/**
 * How a page is drawn: whether it is darkened, and its page color.
 */
data class PdfPageLook(val darkened: Boolean, val color: PageColor) {
  /** The color matrix for drawing the page in this look. */
  val tintMatrix: FloatArray?
    get() = color.pageMatrix(darkened)
}
