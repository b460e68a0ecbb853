package com.bradania.zotero.reader

// Sticky panel save: applies the new text and/or the new color to the
// annotation, each only when given.
internal class StickyPanelSave(
    private val newText: String?,
    private val newColor: Triple<Int, Int, Int>?,
    private val controller: ReaderController,
    private val id: String,
) {
    suspend operator fun invoke() {
        // Text is applied before color; a null field is left untouched, and both null does
        // nothing.
        newText?.let { controller.annotations.updateText(id, it) }
        newColor?.let { controller.annotations.setColor(id, it) }
    }
}
