package com.bradania.zotero.pdf.ocr

/** A run along the reading axis: the reading-axis extent spanning it, and the number of glyph boxes
 *  on it. */
data class AxisSpan(val lo: Double, val hi: Double, val length: Int = 1)
