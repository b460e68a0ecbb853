package com.bradania.zotero.reader

/** Sets every annotation listed by a [MarkupRepeat.Decision.Recolor] decision to [color]. */
internal class AnswerRepeatedMarkupRecolor(
    private val decision: MarkupRepeat.Decision,
    private val controller: ReaderController,
    private val color: Triple<Int, Int, Int>,
) {
    /**
     * The decision must be a Recolor, or this throws ClassCastException; every listed id gets the
     * same color.
     */
    suspend operator fun invoke() {
        (decision as MarkupRepeat.Decision.Recolor).ids.forEach { controller.annotations.setColor(it, color) }
    }
}
