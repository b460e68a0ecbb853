/*
 * Holds the fixed ratios, lengths and counts used as thresholds for deciding whether text lines on
 * a page overlap as twins, shadows or overprints.
 */
package com.bradania.zotero.reading

/** Thresholds for detecting overlaid text lines. */
private object Overlaid {
    const val LINE_BOX_MAX_HEIGHT_RATIO = 2f

    const val MAX_FONT_SIZE_RATIO = 1.35f

    const val TWIN_MIN_HORIZONTAL_OVERLAP = 0.85f

    const val TWIN_MAX_OFFSET_RATIO = 0.35f

    const val SHADOW_MIN_SIMILARITY = 0.5

    const val GRAM_LENGTH = 8

    const val SHADOW_MIN_EXACT_LENGTH = 4
    /**
     * Derived from GRAM_LENGTH, so with eight this is 16, the span of two back-to-back windows.
     */
    const val SHADOW_MIN_FUZZY_LENGTH = GRAM_LENGTH * 2

    const val SHADOW_MIN_RUN_LENGTH = 20
    const val SHADOW_MIN_RUN_OF_DROPPED = 1.0 / 3.0

    const val SHADOW_MIN_HORIZONTAL_OVERLAP = 0.4f

    const val OVERPRINT_MAX_OFFSET_RATIO = 0.75f

    const val OVERPRINT_MIN_OVERLAP = 0.5f
    const val OVERPRINT_MIN_WIDTH_RATIO = 4f

    const val PAGE_MIN_PAIRS = 3

    const val PAGE_MIN_COVERAGE = 0.35

    const val PAGE_MIN_OVERPRINTED_PAIRS = 2
    const val PAGE_MIN_OVERPRINTED_SHARE = 1.0 / 3.0

    const val CROSS_PAGE_MIN_SIMILARITY = 0.6
}
