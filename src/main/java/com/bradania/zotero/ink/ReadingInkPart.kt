package com.bradania.zotero.ink

/**
 * Where a piece of ink is kept: its [bucket] index, the raw [space] string, the anchor width
 * used to measure buckets, and the identity of its backing annotation as JSON.
 */
data class ReadingInkPart(
    val bucket: Long,
    val space: String?,
    val anchorWidth: Double?,
    val identityJson: String?,
)
