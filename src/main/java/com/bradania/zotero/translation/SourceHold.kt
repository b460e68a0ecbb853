package com.bradania.zotero.translation

/** Why the shown paragraph is not to be translated. */
enum class SourceHold {
    /** The paragraph already reads in the target language — nothing to translate. */
    SAME_LANGUAGE,

    /** The on-device pack for this paragraph's language isn't downloaded. */
    PACK_MISSING,

    /** No on-device pack serves this source→target pair at all. */
    UNSUPPORTED,
}
