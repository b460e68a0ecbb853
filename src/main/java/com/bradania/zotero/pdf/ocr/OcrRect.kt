package com.bradania.zotero.pdf.ocr

/** A rectangle given by its min/max edges; width and height never go negative. */
data class OcrRect(
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double,
) {
    /**
     * Inverted edges give 0, e.g. minX 5, maxX 3 gives width 0.
     */
    val width: Double get() = (maxX - minX).coerceAtLeast(0.0)
    val height: Double get() = (maxY - minY).coerceAtLeast(0.0)
}
