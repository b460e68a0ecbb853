package com.bradania.zotero.export

/** One rendered notes file: its file name ([path]) and its text ([content]). */
data class RenderedNotesFile(val path: String, val content: String)
