package com.bradania.zotero.reader

/**
 * What a translation tap asked to do.
 */
internal enum class ReaderTranslationIntent {
    /**
     * The values pair with the menu's in-place, twin and settings actions.
     */
    IN_PLACE,
    TWIN,
    SETTINGS,
}
