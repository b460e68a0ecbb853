/*
 * Adapts source blocks to outline-anchor lines; a block map becomes resolve's lookup, returning
 * null for unknown ids.
 */
@file:JvmName("ReadingOutlineAnchorKt")

package com.bradania.zotero.reading

import com.bradania.zotero.reading.ReadingOutlineAnchor.Line

fun SourceBlock.anchorLines(): List<Line> = lines.map {
    // Page is pageIndex plus one, and top takes the box's maxY.
    Line(page = it.pageIndex + 1, top = it.box.maxY.toFloat(), blockTextOffset = it.blockTextOffset)
}

fun Map<String, SourceBlock>.anchorLinesOf(): (String) -> List<Line>? =
    { id -> this[id]?.anchorLines() }
