package com.bradania.zotero.reader

import android.content.Context
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reading.StructureMention

/**
 * Binds the platform edge of the structure feature: pages are opened
 * externally and a miss is announced through [ReaderController].
 */
class StructureOpener(
    private val controller: ReaderController,
    private val context: Context,
    private val notFoundLine: String,
) {
    /** Open a DETECTED identifier's structure. See [StructureOpen.mention]. */
    fun open(
        kind: StructureMention.Kind,
        id: String,
        confirmed: Boolean,
        via: Analytics.Via?,
    ) = controller.structure.openStructure(
        kind = kind,
        id = id,
        confirmed = confirmed,
        via = via,
        open = ::openPage,
        notFound = ::announceNotFound,
    )

    /** Offer a SELECTED code/name as a compound. See [StructureOpen.selection]. */
    fun openSelection(
        text: String,
        via: Analytics.Via?,
    ) = controller.structure.openStructureForSelection(
        text = text,
        via = via,
        open = ::openPage,
        notFound = ::announceNotFound,
    )

    /** Hand one page to an external viewer and report whether it opened. */
    private fun openPage(url: String): Boolean = ReaderLinks.openExternal(context, url)

    /**
     * This is passed to the controller as the miss callback. The line is announced through
     * ReaderController, so a miss is never surfaced as an error, and no page is opened for it.
     */
    private fun announceNotFound() {
        controller.announce(notFoundLine)
    }
}
