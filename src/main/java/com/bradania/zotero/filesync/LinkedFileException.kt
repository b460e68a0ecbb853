package com.bradania.zotero.filesync

/** A linked-folder read failure, with its [kind] and, where known, the file it concerns. */
class LinkedFileException(val kind: Kind, val fileName: String? = null) :
    Exception("linked file: ${kind.wire}") {
    /**
     * The exception message carries the wire value, for example "linked file: not_found".
     */
    enum class Kind(val wire: String) {
        NO_BASE("no_base"),
        NOT_FOUND("not_found"),
        UNSAFE("unsafe"),
        NO_PERMISSION("no_permission"),
        UNREADABLE("unreadable"),
    }
}
