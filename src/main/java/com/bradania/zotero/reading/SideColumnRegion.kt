package com.bradania.zotero.reading

import com.bradania.zotero.reading.DocumentStructureEstimator.Line

/** A detected side-column block. */
internal class SideColumnRegion(
    val members: Set<Line>,
    val first: Line,
    val ordered: List<Line>,
)
