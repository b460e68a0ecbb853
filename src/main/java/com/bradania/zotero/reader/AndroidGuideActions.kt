package com.bradania.zotero.reader

import com.bradania.zotero.reading.guide.ReadingGuideActions

/**
 * Holds the core [ReadingGuideActions] together with the host's handler for "download the
 * on-device summarization model" requests: the core actions decide IF a prompt appears; the host
 * decides HOW to download.
 */
internal class AndroidGuideActions(
    val actions: ReadingGuideActions,
    var modelDownloadRequest: () -> Unit = {},
)
