/*
 * Gives the height a text needs at a font size when wrapped to a width.
 */
package com.bradania.zotero.translation

interface OverlayTextMeasure {
    fun height(text: String, fontSize: Float, width: Float): Float
}
