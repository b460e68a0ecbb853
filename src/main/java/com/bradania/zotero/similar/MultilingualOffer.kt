package com.bradania.zotero.similar

import com.bradania.zotero.translation.TranslationModelDownload

/** The download and what the sheet needs about it, together. */
interface MultilingualOffer {
    /**
     * As a val, callers may read it repeatedly. An implementation can return one shared manager
     * from a getter.
     */
    val download: TranslationModelDownload

    /** Whether this phone can run it. */
    fun available(): Boolean

    /** Whether it is installed. */
    fun installed(): Boolean

    /** Progress of the rebuild against it, if any. */
    fun rebuilding(): Pair<Int, Int>?

    /** Whether to offer it, with the rebuild progress measured alongside. */
    data class Measured(val offer: Boolean, val rebuilding: Pair<Int, Int>?)
}
