package com.bradania.zotero.reading.habit

/**
 * One recall card: the day it is owed, the position it follows, and when it was shown and answered.
 */
data class RecallEntry(
    /** The day the card is owed. */
    val due: LocalDay,
    /** The position N the card follows. */
    val after: Int,
    /** When the card was shown, epoch-millis. Null until then. */
    val shownAt: Long? = null,
    /** When the card was answered, epoch-millis. Null until then. */
    val answeredAt: Long? = null,
    /** What was written in answer. */
    val answer: String? = null,
) {
    /** Whether the card has been answered. */
    val isAnswered: Boolean get() = answeredAt != null
}
