package com.bradania.zotero.reading

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.bradania.zotero.reader.ReadingFigureAction

private fun figureBitmap(h: MutableState<Bitmap?>): Bitmap? = h.value

private fun figurePdfBox(h: MutableState<ReadingPdfBox?>): ReadingPdfBox? = h.value

private fun setFigureFlag(h: MutableState<Boolean>, v: Boolean) { h.value = v }

private fun figureFlag(h: MutableState<Boolean>): Boolean = h.value

private fun figureOffset(h: MutableState<Offset>): Offset = h.value

internal fun setFigureOffset(h: MutableState<Offset>, v: Offset) { h.value = v }

private fun figureIntValue(h: MutableIntState): Int = h.intValue

private fun figureSize(h: MutableState<IntSize>): IntSize = h.value

private fun setFigureSize(h: MutableState<IntSize>, v: IntSize) { h.value = v }

// Preview pages are zero-based, source pages one-based.
private fun previewFigure(env: ReadingRowEnv, bm: Bitmap?, item: ReadingItem) {
    env.onPreview(bm, item.sourcePage.toInt() - 1)
}

private fun selectFigurePage(select: (Int) -> Unit, item: ReadingItem) {
    // Uses the same one-based to zero-based shift as previewFigure, so source page 1 selects index
    // 0.
    select(item.sourcePage.toInt() - 1)
}

// Closes the context menu before running the chosen action.
private fun handleFigureAction(
    apply: (ReadingFigureAction, ReadingItem) -> Unit,
    item: ReadingItem,
    contextOpen: MutableState<Boolean>,
    action: ReadingFigureAction,
) {
    // The flag is cleared before apply runs, so the menu stays closed even if the action throws.
    setFigureFlag(contextOpen, false)
    apply(action, item)
}

/**
 * Reads the rendered size and PDF box as they are when called. A box that is still null is passed
 * through unchanged, and the ink geometry keeps the one-based source page.
 */
private fun inkBox(
    item: ReadingItem,
    rendered: MutableState<IntSize>,
    pdfBox: MutableState<ReadingPdfBox?>,
): InkGeometry = InkGeometry.Box(
    figureSize(rendered).width,
    figureSize(rendered).height,
    item.sourcePage,
    figurePdfBox(pdfBox),
)
