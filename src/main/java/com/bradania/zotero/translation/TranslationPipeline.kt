package com.bradania.zotero.translation

/** Versions of the translation pipeline's cached shapes. */
object TranslationPipeline {
    /** The paragraph translation request's version. */
    const val VERSION = 6

    /** The block-unit segmentation's version. */
    const val UNITS_VERSION = 3
}
