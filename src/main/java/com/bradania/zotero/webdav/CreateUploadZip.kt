package com.bradania.zotero.webdav

import java.io.File

/** Build the upload zip holding [file] as [filename]. */
internal fun createUploadZip(file: File, filename: String, zip: File): String =
    ZoteroZip.zip(file, filename, zip)
