/*
 * Click callback pinning one figure entry by id through the reader controller.
 */
package com.bradania.zotero.reader

internal class FigurePinClick(
    private val controller: ReaderController,
    private val entry: ReaderStructure.FigureEntry,
) : () -> Unit {
    override fun invoke() {
        controller.pinFigure(entry.id)
    }
}
