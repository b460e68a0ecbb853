package com.bradania.zotero.reading

/**
 * Reading line-spacing preference; each case carries its spacing [factor].
 */
enum class ReadingLineSpacing(val factor: Float) {
    COMPACT(factor = 0.45f),
    /**
     * STANDARD is the 1.0 baseline; COMPACT lies below it and RELAXED above.
     */
    STANDARD(factor = 1.0f),
    RELAXED(factor = 1.6f),
}
