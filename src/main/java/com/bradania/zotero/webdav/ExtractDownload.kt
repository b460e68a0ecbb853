package com.bradania.zotero.webdav

import java.io.File

/** Extract [filename] from the downloaded zip into the part file. */
internal fun extractDownload(staged: File, filename: String, part: File): ZoteroZip.Extracted =
    ZoteroZip.extract(staged, filename, part)
