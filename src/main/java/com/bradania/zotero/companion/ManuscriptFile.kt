package com.bradania.zotero.companion

/** A manuscript the reader shows beside a paper, wherever it is stored. */
interface ManuscriptFile {
    /** The name the file is shown under; its extension picks the format. */
    val displayName: String

    /** The file's current stamp, or null when it can't be reached. */
    fun stamp(): FileStamp?

    /** The whole file. */
    fun read(): ByteArray
}
