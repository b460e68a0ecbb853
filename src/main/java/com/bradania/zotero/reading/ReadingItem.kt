package com.bradania.zotero.reading

import com.bradania.zotero.translation.TranslationSourceBlock

/**
 * One flattened entry of the reading flow.
 */
data class ReadingItem(
    override val id: String,
    /** Item kind, e.g. `figure`, `table` or `pageImage`. */
    override val type: String,
    /** Nesting depth. */
    val level: Int,
    override val text: String?,
    override val captionText: String?,
    override val continuesIntoNext: Boolean,
    override val sourcePage: Int,
    /** Identity of the source block this item was built from. */
    val sourceBlockId: String,
    /** Display numbering of an equation, if any. */
    val equationNumber: String? = null,
    val inkBucket: Long = 0,
    /** Ink identity as a JSON string. */
    val inkIdentityJson: String = "{}",
    /** Ink candidates as a JSON string. */
    val inkCandidateJson: String = "{}",
    // A figure whose captionBlockId equals its own sourceBlockId is captionless.
    val captionBlockId: String? = null,
    /** Inline math spans pinned to sub-ranges of `text`. */
    override val inlineMath: List<InlineMathSpan> = emptyList(),
    val inkBasis: LineJoinBasis? = null,
    /** Subscript/superscript runs for the item's text. */
    override val scripts: List<ScriptRun> = emptyList(),
    /** Subscript/superscript runs for the caption text. */
    override val captionScripts: List<ScriptRun> = emptyList(),
    val floatText: String? = null,
) : TranslationSourceBlock {
    /** Figure-bearing types only. */
    val isFigureCard: Boolean get() = type == "figure" || type == "table"

    /**
     * Page images are not figure cards, so isCaptionlessFloat is always false for them.
     */
    val isPageImage: Boolean get() = type == "pageImage"

    /** A captionless float: figure card whose caption block is the image block itself. */
    override fun isCaptionlessFloat(): Boolean =
        isFigureCard && captionBlockId != null && captionBlockId == sourceBlockId

    /**
     * What the card displays as its caption: the caption text, or the item's own text when
     * there is none. [shownCaptionScripts] follows the same choice.
     */
    val shownCaption: String? get() = captionText ?: text

    /**
     * The choice tests captionText for null, the same test shownCaption uses, so a caption's runs
     * are never paired with the item's own text. When both texts are null, the caption is null but
     * the item's runs are still returned.
     */
    val shownCaptionScripts: List<ScriptRun>
        get() = if (captionText != null) captionScripts else scripts
}
