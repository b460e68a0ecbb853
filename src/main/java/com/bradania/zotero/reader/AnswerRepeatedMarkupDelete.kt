package com.bradania.zotero.reader

/** Deletes every annotation listed by a [MarkupRepeat.Decision.Remove] decision. */
internal class AnswerRepeatedMarkupDelete(
    private val decision: MarkupRepeat.Decision,
    private val controller: ReaderController,
) {
    /**
     * The decision must be a Remove; any other kind throws ClassCastException.
     */
    suspend operator fun invoke() {
        (decision as MarkupRepeat.Decision.Remove).ids.forEach { controller.annotations.delete(it) }
    }
}
