package com.bradania.zotero.webdav

import java.io.File

/** Fetch the item's zip file into [staged], capped at 2 GiB + 1 MiB. */
internal suspend fun ZoteroWebDavFiles.fetchZip(
    itemKey: String,
    staged: File,
    onProgress: (Long, Long) -> Unit,
) = client.getFile(zipUrl(itemKey), staged, 2148532224L, redirects = false, onProgress = onProgress)
