package com.bradania.zotero.pdf

/**
 * The filtered region set plus what the filter dropped. [droppedFullPageImage]
 * is true when an image covering the whole page was filtered out
 * (see [SoftDarkPreserveRegions]).
 */
data class SoftDarkPageRegions(
    val rects: List<SoftDarkBox>,
    val droppedFullPageImage: Boolean,
) {
    companion object {
        /**
         * A shared empty result, returned when there are no regions.
         */
        val NONE = SoftDarkPageRegions(emptyList(), false)
    }
}
