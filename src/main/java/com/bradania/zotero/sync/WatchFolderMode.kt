package com.bradania.zotero.sync

/** What the watched folder does with new PDFs; unknown raw values map to [IMPORT_ONLY]. */
enum class WatchFolderMode(val rawValue: String) {
    IMPORT_ONLY("import_only"),
    RENAME_ONLY("rename_only"),
    RENAME_AND_IMPORT("rename_and_import"),
    ;

    /** Whether new PDFs are renamed in place. */
    val renames: Boolean get() = this != IMPORT_ONLY

    /** Whether new PDFs are added to the library. */
    val imports: Boolean get() = this != RENAME_ONLY

    companion object {
        /** The mode stored as [raw]; null or an unknown value gives [IMPORT_ONLY]. */
        fun fromRawValue(raw: String?): WatchFolderMode =
            entries.firstOrNull { it.rawValue == raw } ?: IMPORT_ONLY
    }
}
