package com.bradania.zotero.reading

/** Degrees of running-chrome folding, from none to all. */
internal enum class ChromeFold {
    /**
     * Declared from least to most folding, so ordinal follows the degree.
     */
    NONE,

    SOME,

    MORE,

    ALL,
}
