package com.bradania.zotero.companion

import java.io.File

/** What says a file changed: its size and modification time. */
data class FileStamp(val size: Long, val modifiedMillis: Long) {
    companion object {
        /** The stamp of [file], or null when it is not there. */
        fun of(file: File): FileStamp? =
            if (file.isFile) FileStamp(file.length(), file.lastModified()) else null
    }
}
