package com.bradania.zotero.reading

/**
 * The reading font family.
 */
enum class ReadingTypeface {
    /**
     * Renaming a constant changes its name() and valueOf() results.
     */
    STANDARD,
    SERIF;
}
