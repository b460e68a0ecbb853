package com.bradania.zotero.library

import com.bradania.zotero.sync.SyncFailureKind

/** Which line to show when a catalog refresh fails. */
internal object LibraryRefreshFailure {
    /** Which of the four failure lines to show. */
    internal enum class Line {
        UNREACHABLE_CACHED, UNREACHABLE_EMPTY, FAILED_CACHED, FAILED_EMPTY,
    }

    /**
     * The line for [kind]: whether the failure clears on its own, and whether there is a list
     * ([hasList]) to keep showing.
     */
    internal fun line(kind: SyncFailureKind, hasList: Boolean): Line = when {
        // Order matters. clearsOnItsOwn is checked first, so a self-clearing failure with a list
        // gives UNREACHABLE_CACHED, never FAILED_CACHED.
        kind.clearsOnItsOwn && hasList -> Line.UNREACHABLE_CACHED
        kind.clearsOnItsOwn -> Line.UNREACHABLE_EMPTY
        hasList -> Line.FAILED_CACHED
        else -> Line.FAILED_EMPTY
    }
}
