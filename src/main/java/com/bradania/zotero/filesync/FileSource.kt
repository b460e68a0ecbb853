package com.bradania.zotero.filesync

/**
 * Where an attachment's file comes from. The wire values are the persisted spelling.
 */
enum class FileSource(val wire: String) {
    /** Zotero's own file storage. */
    ZFS("zfs"),
    /** A WebDAV server. */
    WEBDAV("webdav"),
    /** Read from the chosen linked folder. */
    LINKED("linked"),
    /** The PC agent holds the file. */
    PC("pc"),
    ;

    companion object {
        /**
         * Null or an unknown spelling gives null, unlike FileSyncMode.of, which falls back to
         * ZOTERO.
         */
        fun of(wire: String?): FileSource? = entries.firstOrNull { it.wire == wire }
    }
}
