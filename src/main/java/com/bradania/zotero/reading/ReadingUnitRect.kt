package com.bradania.zotero.reading

/**
 * One layout unit's box as plain doubles: left, top, width and height.
 */
data class ReadingUnitRect(
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double,
)
