package com.bradania.zotero.library

import com.bradania.zotero.zotero.ZoteroClient

import java.io.File

/**
 * The local-file resolver the paper cards render through.
 */
internal fun paperCardFileReader(client: ZoteroClient): (String) -> File? = client::cachedFilePath
