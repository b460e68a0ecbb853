package com.bradania.zotero.companion

/**
 * One ordered run inside a [RichBlock.Paragraph]: a unit of styled [text] carrying its own
 * character-level emphasis, plus a [kind] so a renderer can treat special runs differently.
 *
 * @property text The run's literal characters.
 * @property bold Bold emphasis.
 * @property italic Italic emphasis.
 * @property underline Underlined run.
 * @property strike Struck-through run.
 * @property kind What this run represents — plain [Kind.TEXT], a [Kind.NOTE_REFERENCE], or an
 *   [Kind.IMAGE].
 */
data class RichRun(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    val kind: Kind = Kind.TEXT,
) {
    enum class Kind { TEXT, NOTE_REFERENCE, IMAGE }
}
