package com.bradania.zotero.library

/**
 * A failure that names what was tried and what to do: one sentence with at most one fix.
 *
 * [fix] is what can actually help, which may be nothing at all.
 *
 * [webDavHint] marks the notice as a hint about WebDAV rather than a failure.
 *
 * [alsoFix] is an optional second offer, read only by a surface that wants to offer both.
 */
data class FileSyncNotice(
    val sentence: Sentence,
    val fix: FileSyncFix? = null,
    val webDavHint: Boolean = false,
    val alsoFix: FileSyncFix? = null,
)
