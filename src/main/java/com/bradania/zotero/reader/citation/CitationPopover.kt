package com.bradania.zotero.reader.citation

/**
 * What the citation popover is showing: a figure/caption target or a bibliography reference.
 *
 * [anchor] positions the popover — see [PopoverAnchor].
 */
sealed class CitationPopover {
    abstract val label: String
    abstract val anchor: PopoverAnchor

    /**
     * label and anchor come from the shared base. The remaining fields describe the target block.
     */
    data class Figure(
        override val label: String,
        override val anchor: PopoverAnchor,
        /** The caption block the reference points at. */
        val captionBlockId: String,
        val captionText: String?,
        /** The caption location, when known; both are needed to jump ([canJump]). */
        val targetPageIndex: Int?,
        val targetTop: Float?,
        /** The target block is a note, not a caption. */
        val isNote: Boolean = false,
    ) : CitationPopover() {
        /**
         * captionBlockId alone is not enough. Both page index and top must be non-null.
         */
        val canJump: Boolean get() = targetPageIndex != null && targetTop != null
    }

    data class Reference(
        override val label: String,
        override val anchor: PopoverAnchor,
        /** The bibliography block this reference points at, if known. */
        val targetBlockId: String? = null,
    ) : CitationPopover()
}
