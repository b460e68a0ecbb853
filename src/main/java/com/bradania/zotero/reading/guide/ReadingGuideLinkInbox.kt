package com.bradania.zotero.reading.guide

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.guideLinkOpened
import com.bradania.zotero.ui.singletonStateOf

/**
 * The single, OBSERVABLE inbox for "open this guide link". A target staged by
 * [request] / [receive] is held in two places:
 *
 * • [pending] — the navigation inbox: taken (popped) by the root when it opens
 *   the reader.
 * • [forReader] — the per-paper payload the [pending] target is waiting for:
 *   set alongside, surviving the [pending] consume, and taken (popped, by the
 *   exact paper) by that paper's reader, exactly once.
 */
object ReadingGuideLinkInbox {

    /** Navigation target, waiting for the root to open the reader that will render it. */
    var pending by singletonStateOf<ReadingGuideLink.Target?>(null)
        private set

    /** The link payload waiting for its paper's reader — taken exactly once. */
    var forReader by singletonStateOf<ReadingGuideLink.Target?>(null)
        private set

    /** Classify [url]; if it is a link the guide owns, stage it and return true. */
    fun receive(
        url: String?,
        edition: BradaniaEdition = BradaniaEdition.current,
    ): Boolean {
        // A link the guide does not own stages nothing, logs nothing and leaves any earlier target
        // in place.
        val target = ReadingGuideLink.target(url, edition) ?: return false
        request(target)
        return true
    }

    /** Stage [target] for navigation and for its paper's reader, and log the open. */
    fun request(target: ReadingGuideLink.Target) {
        // Logged on every request, including a repeat of the target already staged.
        Analytics.guideLinkOpened(target.via, target.open)
        // Staged before [pending] so that once the root sees the navigation target, the payload
        // its reader will take is already in place.
        forReader = target
        pending = target
    }

    /** Consume the pending navigation target. */
    fun take(): ReadingGuideLink.Target? {
        val value = pending
        pending = null
        return value
    }

    /** Consume the per-paper payload — only if it targets [paperKey]. */
    fun takeForReader(paperKey: String): ReadingGuideLink.Target? {
        // A payload for another paper stays staged and is not cleared here.
        val value = forReader?.takeIf { it.paperKey == paperKey } ?: return null
        forReader = null
        return value
    }

    /** Clear both staged targets. */
    fun drop() {
        pending = null
        forReader = null
    }
}
