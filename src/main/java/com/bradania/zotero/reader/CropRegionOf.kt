package com.bradania.zotero.reader

import android.graphics.Bitmap
import android.graphics.RectF

/** A rendered crop of [region] on [pageIndex]. */
private suspend fun cropRegionOf(structure: ReaderStructure, pageIndex: Int, region: RectF): Bitmap? =
    structure.cropRegion(pageIndex, region)
