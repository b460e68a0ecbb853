package com.bradania.zotero.filesync

import com.bradania.zotero.linked.DirectoryLister
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * What the linked-folder resolver needs from the platform: listing, metadata and bytes, both for
 * paths under a base folder and for hand-linked references.
 */
interface LinkedFolderAccess {
    // ── the listing ───────────────────────────────────────────────────

    fun lister(base: String): DirectoryLister

    // ── metadata ──────────────────────────────────────────────────────

    /** Refreshes the listing of [base]. A no-op by default. */
    fun refresh(base: String) {}

    fun stat(base: String, path: String): LinkedFileStat?

    // ── bytes ─────────────────────────────────────────────────────────

    @Throws(FileNotFoundException::class)
    fun open(base: String, path: String): InputStream

    /** Streams bytes for a hand-linked reference. */
    @Throws(FileNotFoundException::class)
    fun openFile(ref: String): InputStream

    /**
     * Unlike stat, this can return null, so callers must handle a reference without a stat.
     */
    fun statFile(ref: String): LinkedFileStat?

    /** Releases what was held open for a hand-linked reference. A no-op by default. */
    fun releaseFile(ref: String) {}
}
