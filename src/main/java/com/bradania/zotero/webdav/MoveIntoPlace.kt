package com.bradania.zotero.webdav

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Move a downloaded attachment to its destination. A `.pdf` destination only
 * accepts a part file that starts like a PDF.
 */
internal fun moveIntoPlace(part: File, destination: File): Path {
    // Checked before the move, so a non-PDF part never replaces an existing destination.
    if (destination.name.endsWith(".pdf", ignoreCase = true) && !ZoteroWebDavFiles.startsWithPdf(part)) {
        throw WebDavError.FileNotInZip()
    }
    // ATOMIC_MOVE throws rather than copying when part and destination lie on different file
    // stores.
    return Files.move(
        part.toPath(),
        destination.toPath(),
        StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE,
    )
}
