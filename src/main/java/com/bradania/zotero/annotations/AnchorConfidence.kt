package com.bradania.zotero.annotations

/**
 * Constants run from narrowest to widest match scope. Reordering them changes their ordinals.
 */
enum class AnchorConfidence {
    /** Resolved to the exact block. */
    EXACT_BLOCK,
    /** Resolved by block fingerprint. */
    FINGERPRINT,
    /** Quote matched within the section. */
    QUOTE_IN_SECTION,
    /** Quote matched in the whole document. */
    QUOTE_IN_DOCUMENT,
}
