@file:JvmName("SourceBlockKt")

package com.bradania.zotero.reading

import android.graphics.RectF

import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.pdf.OpenPdfDocument

import org.json.JSONArray

/** A PDF box as a RectF with top = maxY and bottom = minY. */
fun ReadingPdfBox.toPageRect() = RectF(minX.toFloat(), maxY.toFloat(), maxX.toFloat(), minY.toFloat())

/** The clipped range's geometry: annotation positions plus per-line rects
 *  grouped by 0-based page, or null when no rect resolves. */
suspend fun resolveSelection(
    document: OpenPdfDocument, block: SourceBlock, start: Int, end: Int,
): Pair<List<AnnotationPosition>, Map<Int, List<RectF>>>? {
    val positions = mutableListOf<AnnotationPosition>()
    val byPage = mutableMapOf<Int, MutableList<RectF>>()
    for ((page, span) in block.pdfRanges(start, end)) {
        // Each clipped span can yield several rects. The page stays 0-based, as pdfRanges returns
        // it.
        for (rect in document.selectionRects(page, span)) {
            positions.add(AnnotationPosition.fromPageRect(rect, page))
            byPage.getOrPut(page) { mutableListOf() }.add(rect)
        }
    }
    // Null rather than empty lists when no span produced a rect.
    return if (positions.isEmpty()) null else positions to byPage
}

/**
 * A missing array yields an empty list, and non-integer entries become 0.
 */
internal fun JSONArray?.ints(): List<Int> =
    if (this == null) emptyList() else (0 until length()).map { optInt(it) }
