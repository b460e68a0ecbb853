/*
 * Groups strokes under one bucket with a default space and anchor width.
 */
package com.bradania.zotero.ink

data class ReadingBucket(
    val bucket: Long,
    val space: String?,
    val anchorWidth: Double?,
    val strokes: List<StoredStroke>,
    val storedElsewhere: Map<String, ReadingInkPart> = emptyMap(),
    val drawnAs: Map<String, StoredStroke> = emptyMap(),
) {
    /**
     * A drawnAs entry replaces the stroke by id.
     */
    fun drawn(stroke: StoredStroke): StoredStroke = drawnAs[stroke.id] ?: stroke
    /**
     * An entry in storedElsewhere wins over the bucket space, even when that entry's space is
     * null.
     */
    fun spaceOf(strokeId: String): String? = storedElsewhere[strokeId].let { if (it == null) space else it.space }
}
