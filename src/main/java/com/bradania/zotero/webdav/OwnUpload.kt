package com.bradania.zotero.webdav

import java.io.File

/** MD5 of the local file. */
internal fun ownUpload(file: File): String = ZoteroZip.md5(file)
