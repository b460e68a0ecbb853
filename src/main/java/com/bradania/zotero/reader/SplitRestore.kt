package com.bradania.zotero.reader

/**
 * How the companion pane's page is chosen when split turns on.
 */
internal enum class SplitRestore(val rawValue: String) {
    /**
     * The raw values are what gets stored; renaming one sends saved settings to the fallback.
     */
    REMEMBER_COMPANION("rememberCompanion"),
    FOCUS_PLUS_NEXT("focusPlusNext"),
    ;

    companion object {
        /** Unknown or missing values fall back to [REMEMBER_COMPANION]. */
        fun fromRawValue(raw: String?): SplitRestore =
            entries.firstOrNull { it.rawValue == raw } ?: REMEMBER_COMPANION
    }
}
