package com.bradania.zotero.sync

/**
 * The reader's waiting line — a pure fold of the failure kind and what is still owed:
 * same inputs, same line. The wording itself lives in the UI.
 */
object SyncWaitingLine {

    enum class Line {
        /** Nothing rests behind the mode. */
        IDLE,
        OFFLINE,
        UNREACHABLE,
    }

    /**
     * This is checked first, so with nothing owed the line is IDLE even when offline. Ink owed
     * alone keeps it waiting.
     */
    fun of(kind: SyncFailureKind, pendingAnnotations: Boolean, inkOwed: Boolean): Line = when {
        !pendingAnnotations && !inkOwed -> Line.IDLE
        kind == SyncFailureKind.OFFLINE -> Line.OFFLINE
        else -> Line.UNREACHABLE
    }
}
