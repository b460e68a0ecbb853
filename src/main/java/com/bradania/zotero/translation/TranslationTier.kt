package com.bradania.zotero.translation

/** How this device translates the document on screen. */
enum class TranslationTier {
    /**
     * The value before anything sets TranslationTiers.current.
     */
    UNMEASURED,
    FULL,
    ON_SCREEN,
    UNSUPPORTED,
}
