package com.bradania.zotero.themes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.reader.ReaderTarget
import com.bradania.zotero.ui.singletonStateOf

/**
 * How a theme's source reaches the reader. An open queues itself via
 * [pending], and the queue is matched and consumed by the next reader
 * that opens the same item.
 */
object ThemeReveals {
    /** The opener installed by the host; null when none is set. */
    var opener: ((NoteSource, String?, Analytics.OpenVia, (String?) -> Unit) -> Unit)? = null

    /** Opens a source in the reader; null when none is set. */
    var inReader: ((NoteSource, Analytics.OpenVia) -> Unit)? = null

    /**
     * A reveal waiting on its reader: open [target] when the item matching
     * [documentId] or [fileId] lands.
     */
    class Pending(
        val documentId: String?,
        val fileId: String?,
        val target: ReaderTarget,
        val via: Analytics.OpenVia = Analytics.OpenVia.THEME_SOURCE,
    ) {
        /**
         * A null id on this side never matches, so two missing ids do not count as a match; either
         * id alone is enough.
         */
        fun matches(documentId: String?, fileId: String?): Boolean =
            (this.documentId != null && this.documentId == documentId) ||
                (this.fileId != null && this.fileId == fileId)
    }

    /**
     * Opens a source through [opener]. Without an opener, [onFailed] is
     * called with null.
     */
    fun open(
        source: NoteSource,
        quote: String?,
        via: Analytics.OpenVia = Analytics.OpenVia.THEME_SOURCE,
        onFailed: (String?) -> Unit,
    ) {
        // Read once into a local so the null check and the call see the same opener; a mutable
        // property cannot be smart-cast.
        val open = opener
        if (open == null) {
            onFailed(null)
        } else {
            open(source, quote, via, onFailed)
        }
    }

    /** The pending reveal when it matches the opened item, consumed — else null, untouched. */
    fun take(
        documentId: String?,
        fileId: String?,
    ): Pending? {
        val waiting = pending?.takeIf { it.matches(documentId, fileId) } ?: return null
        // Cleared on a match so one reveal opens in only one reader.
        pending = null
        return waiting
    }

    /**
     * Holds at most one reveal; setting a new one drops any still waiting.
     */
    var pending: Pending? by singletonStateOf(null)
}
