package com.bradania.zotero.filesync

/** How this library's files get to the device:
 *
 *  - [ZOTERO]: through Zotero.
 *  - [WEBDAV]: through the configured WebDAV server.
 *
 *  Unknown or missing values fall back to [ZOTERO]. */
enum class FileSyncMode(val wire: String) {
    ZOTERO("zotero"),
    WEBDAV("webdav"),
    ;

    companion object {
        /**
         * Null, empty or unrecognised values read as ZOTERO, so an unset preference means Zotero
         * sync.
         */
        fun of(wire: String?): FileSyncMode =
            entries.firstOrNull { it.wire == wire } ?: ZOTERO
    }
}
