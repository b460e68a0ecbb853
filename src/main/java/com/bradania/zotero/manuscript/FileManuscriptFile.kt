package com.bradania.zotero.manuscript

import com.bradania.zotero.companion.FileStamp
import com.bradania.zotero.companion.ManuscriptFile
import java.io.File

/**
 * Wraps a manuscript at a plain file path. I/O failures are not caught here: [read] throws
 * whatever reading the file throws.
 */
internal class FileManuscriptFile(
    private val file: File,
    override val displayName: String = file.name,
) : ManuscriptFile {
    override fun stamp(): FileStamp? = FileStamp.of(file)
    /**
     * The whole file is read into memory at once, and failures propagate.
     */
    override fun read(): ByteArray = file.readBytes()
}
