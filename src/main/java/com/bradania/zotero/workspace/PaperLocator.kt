package com.bradania.zotero.workspace

import com.bradania.zotero.reader.NoteSource

/**
 * Resolves which paper a feed note (a tap from the global notes feed) should
 * open, across every place a paper can live, not just what is already
 * displayed.
 *
 * Places are tried strictly in the order below: papers currently shown,
 * papers on this device, the web library, and finally an unsynced paper
 * opened on this device by content.
 */
internal class PaperLocator<P, C>(
    /**
     * Resolve a `documentId` to its web-library row, or null when the paper
     * is not known there.
     */
    private val inCatalog: (String) -> C? = { null },
    /**
     * Last-resort match for an unsynced paper opened on this device by content.
     * Only consulted for `local:`-prefixed document ids.
     */
    private val localByContent: (String) -> P? = { null },
) {
    /** A paper the locator can match a note's source against. */
    internal class Candidate<P>(
        val paper: P,
        val documentId: String?,
        val filehash: String?,
        /** Device key; null when a reader has not yet opened the paper. */
        val fileId: String?,
    )

    // The out parameters with Nothing let the single Missing object and the one-sided cases stand
    // in for any Found<P, C>.
    sealed class Found<out P, out C> {
        /** Already visible — activate it without re-opening the shelf. */
        data class Showing<P>(val paper: P) : Found<P, Nothing>()

        /** On this device but not currently shown — scroll to and select it. */
        data class OnDevice<P>(val paper: P) : Found<P, Nothing>()

        /** In the web library but absent on this device. */
        data class InLibrary<C>(val row: C) : Found<Nothing, C>()

        /**
         * Nothing the locator can see matches the note's source.
         * The caller leaves the shelf untouched.
         */
        object Missing : Found<Nothing, Nothing>()
    }

    /**
     * @param showing papers currently rendered on the shelf.
     * @param onShelf papers attached to this device.
     */
    fun locate(
        source: NoteSource,
        showing: List<Candidate<P>>,
        onShelf: List<Candidate<P>>,
    ): Found<P, C> {

        // 1. Already rendered → activate in place, no re-open.
        //    A documentId match anywhere wins over a filehash match.
        val renderedMatch = showing.firstOrNull { it.documentId == source.documentId }
            ?: source.filehash?.let { hash -> showing.firstOrNull { it.filehash == hash } }
        // The showing list is never matched by fileId; only the shelf list is. A null source
        // filehash skips hash matching, and among duplicates the first in list order wins.
        if (renderedMatch != null) return Found.Showing(renderedMatch.paper)

        // 2. On this device but off-screen → scroll + select. Matched by
        //    documentId, then filehash, then fileId.
        val onDeviceMatch = onShelf.firstOrNull { it.documentId == source.documentId }
            ?: source.filehash?.let { hash -> onShelf.firstOrNull { it.filehash == hash } }
            ?: source.fileId?.let { id -> onShelf.firstOrNull { it.fileId == id } }
        // A paper both shown and on the shelf always resolves as Showing, since the shown list is
        // checked first.
        if (onDeviceMatch != null) return Found.OnDevice(onDeviceMatch.paper)

        // 3. In the web library but not on this device.
        //    Skipped for a local:-prefixed id, which falls through to step 4.
        if (!source.documentId.startsWith(LOCAL_PREFIX)) {
            // With the default lookup this step never matches, so a non-local id that reaches it
            // ends as Missing.
            inCatalog(source.documentId)?.let { return Found.InLibrary(it) }
        }

        // 4. An unsynced paper already opened on this device by content.
        if (source.documentId.startsWith(LOCAL_PREFIX)) {
            // Steps 3 and 4 exclude each other by prefix. A content match is reported as OnDevice,
            // the same as step 2.
            localByContent(source.documentId)?.let { return Found.OnDevice(it) }
        }

        // 5. Undecidable → leave the shelf untouched.
        return Found.Missing
    }

    private companion object {
        const val LOCAL_PREFIX = "local:"
    }
}
