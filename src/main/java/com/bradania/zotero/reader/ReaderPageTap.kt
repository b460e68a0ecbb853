package com.bradania.zotero.reader

/**
 * What was known about a tap on a page at the time it happened.
 */
data class ReaderPageTap(
    /** The pointer came from a stylus. */
    val stylus: Boolean = false,
    /** TalkBack was running. */
    val talkBackRunning: Boolean = false,
    /** The reader was in reading mode. */
    val isReadingMode: Boolean = false,
    /** A drawing tool was armed. */
    val toolArmed: Boolean = false,
    /** Find was active. */
    val findActive: Boolean = false,
)
