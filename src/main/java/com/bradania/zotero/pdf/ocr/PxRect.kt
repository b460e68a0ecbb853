/*
 * Rectangle given by its four edges; width and height clamp to zero when edges are inverted.
 */
package com.bradania.zotero.pdf.ocr

import kotlin.math.max

data class PxRect(
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double,
) {
    val width: Double get() = max(0.0, right - left)
    val height: Double get() = max(0.0, bottom - top)
}
