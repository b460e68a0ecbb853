package com.bradania.zotero.reading

/** A run of text that is uniformly baseline or super/subscript. */
data class ScriptRun(
    val start: Int,
    val length: Int,
    val superscript: Boolean,
    /** True when the run is glued to the text before it. */
    val gluedBefore: Boolean = false,
    /** As [gluedBefore], but for the trailing edge, against the following text. */
    val gluedAfter: Boolean = false,
) {
    /**
     * Exclusive bound, one past the run's last index: start 3, length 2 gives 5.
     */
    val end: Int get() = start + length
}
