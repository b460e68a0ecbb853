package com.bradania.zotero.translation

import com.bradania.zotero.reading.InlineMathSpan
import com.bradania.zotero.reading.ScriptRun

/**
 * A translation source block: an [id], its [text] and its [type].
 */
interface TranslationSourceBlock {
    val id: String
    val text: String?
    /** Block type label (`"paragraph"`, `"heading"`, …). */
    val type: String
    /**
     * This and captionText have no default, so every implementation must supply them; the lists
     * default to empty and sourcePage to null.
     */
    val continuesIntoNext: Boolean
    /** Inline math spans; empty when there are none. */
    val inlineMath: List<InlineMathSpan> get() = emptyList()
    /** Sub/superscript runs. */
    val scripts: List<ScriptRun> get() = emptyList()
    /** Sub/superscript runs of this block's caption. */
    val captionScripts: List<ScriptRun> get() = emptyList()
    /** This block's caption text. */
    val captionText: String?
    /** Source page when known. */
    val sourcePage: Int? get() = null

    /** True for a float block whose caption is absent. */
    fun isCaptionlessFloat(): Boolean = false
}
