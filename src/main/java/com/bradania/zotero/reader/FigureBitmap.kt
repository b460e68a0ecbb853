/*
 * Crops the figure entry found at the page position, returning null if no entry is found.
 */
package com.bradania.zotero.reader

import android.graphics.Bitmap

internal suspend fun figureBitmap(structure: ReaderStructure, pageIndex: Int, pagePosition: String): Bitmap? =
    findFigureEntry(structure, pageIndex, pagePosition)?.let { entry -> structure.figureCrop(entry) }
