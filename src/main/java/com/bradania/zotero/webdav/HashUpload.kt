package com.bradania.zotero.webdav

import java.io.File

/** MD5 of a prepared file. */
internal fun hashUpload(file: File): String = ZoteroZip.md5(file)
