/*
 * Converts a source block's lines into pen lines, turning zero-based page indices into 1-based
 * pages.
 */
@file:JvmName("ReadingHighlightPenKt")

package com.bradania.zotero.reading

fun SourceBlock.penLines(): List<ReadingHighlightPen.Line> =
    lines.map { ReadingHighlightPen.Line(it.pageIndex + 1, it.box, it.blockTextOffset, it.length) }
