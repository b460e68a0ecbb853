package com.bradania.zotero.reading

import com.bradania.zotero.ink.StoredStroke

/** A stored [stroke] from [source] at [index], with the stroke it was drawn as, if any. */
class ReadingInkPlacementResultDrawn(
    val source: Long,
    val index: Int,
    val stroke: StoredStroke,
    val drawnAs: StoredStroke?,
)
