package com.bradania.zotero.reading

/** A reading-view bookmark, persisted in `<paper>.bradania-reading-bookmarks.json`. */
data class ReadingBookmark(val blockId: String, val excerpt: String, val sourcePage: Int)
