package com.bradania.zotero.reader

/**
 * A request to open into the split.
 */
object SplitOpenRequest : NextOpenRequest()
