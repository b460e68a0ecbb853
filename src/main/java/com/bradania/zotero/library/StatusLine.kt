package com.bradania.zotero.library

import com.bradania.zotero.zotero.ZoteroClient

/** The contents of a status line: its [text], an optional [fix], the Zotero document [doc] it concerns
 * and an optional [retry] action. */
internal class StatusLine(
    val text: String,
    val fix: FileSyncFix? = null,
    val doc: ZoteroClient.RemoteDocument? = null,
    val retry: ((String?) -> Unit)? = null,
    /** Whether the line is a hint. */
    val hint: Boolean = false,
    /** A second fix offered alongside [fix]. */
    val alsoFix: FileSyncFix? = null,
) {
    /** The same line with only [text] and [doc]: no fixes, no retry, no hint. */
    fun quiet(): StatusLine = StatusLine(text, doc = doc)
}
