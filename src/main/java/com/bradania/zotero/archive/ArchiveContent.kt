package com.bradania.zotero.archive

/** How much ink to carry; the annotations themselves are always included. */
enum class ArchiveContent {
    /**
     * Carries no ink; the annotations are still included.
     */
    ANNOTATIONS_ONLY,
    ANNOTATIONS_AND_INK,
}
