package com.bradania.zotero.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Keeps two panes turned to the same page while the link is on.
 *
 * Documents are remembered per pane, a turn on either side is followed, and the turns this link
 * made itself are recognised when they are reported back so they do not bounce.
 *
 * @param other the one other pane of a given pane.
 */
class TwinPageLink<P : Any>(
    private val other: (P) -> P,
    private val onLinkedChanged: (Boolean) -> Unit = {},
) {

    var linked by mutableStateOf(false)
        private set

    /** What each pane is showing, keyed by pane. */
    private val places = mutableMapOf<P, Place>()

    /**
     * The turns this link made itself, per pane, in the order they were asked for.
     *
     * A deque rather than a single page: several reports can be outstanding at once, so a report is
     * matched against the queue and everything up to it is consumed.
     */
    private val asked = mutableMapOf<P, ArrayDeque<Int>>()

    fun open() {
        reset()
        linked = true
        onLinkedChanged(linked)
    }

    fun close() {
        reset()
        linked = false
        onLinkedChanged(linked)
    }

    private fun reset() {
        places.clear()
        asked.clear()
    }

    /**
     * Flips the link and reports the move it caused, if any.
     */
    fun toggle(active: P): Move<P>? {
        linked = !linked
        // Pending turns are dropped but places are kept, so re-linking aligns against the last
        // known pages.
        asked.clear()
        onLinkedChanged(linked)
        return if (linked) align(active) else null
    }

    /**
     * Records what [pane] is showing, and — when this is a page turn the twin should follow —
     * returns the page the twin should follow to, or null.
     */
    fun shown(pane: P, document: String?, page: Int, pageCount: Int): Move<P>? {
        val previous = places[pane]
        places[pane] = Place(document, page, pageCount)

        // A report we asked for — consume its whole prefix and stay quiet, so it can never bounce.
        val mine = asked[pane]?.takeIf { it.isNotEmpty() }
        // While any requested turn is pending for this pane, every report from it is swallowed,
        // including a user's own turn.
        if (mine != null) {
            val i = mine.lastIndexOf(page)
            // Example: asked [3, 5, 3], report 3 gives index 2, so all three are consumed; a page
            // never asked for clears the queue.
            if (i < 0) mine.clear() else repeat(i + 1) { mine.removeFirst() }
            return null
        }

        // Only a page turn within the same document is followed.
        if (!linked || previous == null) return null
        // A null or changed document means open, close or switch, none of which is followed.
        if (document == null || document != previous.document) return null // open/close is not followed
        if (page == previous.page) return null

        return align(pane)
    }

    private fun align(leader: P): Move<P>? {
        val follower = other(leader)
        val lead = places[leader] ?: return null
        val follow = places[follower] ?: return null
        if (lead.document == null || follow.document == null) return null
        // Guards coerceIn, which throws when the upper bound (-1 here) is below the lower.
        if (follow.pageCount <= 0) return null

        // Example: leader on page 12, follower has 10 pages, so the target is 9.
        val target = lead.page.coerceIn(0, follow.pageCount - 1)
        if (follow.page == target) return null

        // Stored before the report arrives so a second align compares against the target, not the
        // stale page.
        places[follower] = follow.copy(page = target)
        asked.getOrPut(follower) { ArrayDeque() }.addLast(target)
        return Move(follower, target)
    }

    data class Move<P : Any>(val pane: P, val page: Int)

    private data class Place(val document: String?, val page: Int, val pageCount: Int)
}
