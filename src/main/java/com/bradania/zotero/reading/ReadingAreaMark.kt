package com.bradania.zotero.reading

/** An area mark: its normalized rect and ARGB color. */
data class ReadingAreaMark(val unit: ReadingUnitRect, val colorArgb: Int)
