package com.bradania.zotero.reader

/**
 * Figure entry click: in slot-visible mode an entry selects the figure; otherwise jump to page.
 */
internal class FigureEntryClick(
    private val controller: ReaderController,
    private val entry: ReaderStructure.FigureEntry,
) : () -> Unit {
    override fun invoke() {
        // The flag is read on every click, so one entry's action follows the current slot mode.
        if (controller.structure.figureSlotVisible) {
            controller.structure.selectFigure(entry.id)
        } else {
            controller.jumpToPage(entry.pageIndex)
        }
    }
}
