/*
 * Commits a reader-section reorder from a drag or an accessibility move by comparing it with the
 * order captured at construction, then saving the encoded order and recording usage.
 */
package com.bradania.zotero.reader

import com.bradania.zotero.ui.AppPrefs

/** Reorder transaction state captured before a row drag can write global preferences. */
internal class ReaderRowReorder(
    val order: List<ReaderSection>,
    val shown: Set<ReaderSection>,
    val state: ReorderRowState<ReaderSection>
) {
    fun commitDrag(dragged: ReaderSection, visible: List<ReaderSection>) {
        val survivors = visible.filterNot { it == dragged }
        // The dragged row's visible index, clamped to the survivor count; a dragged row missing
        // from visible gives -1, which clamps to 0.
        val target = visible.indexOf(dragged).coerceIn(0, survivors.size)
        keep(ReaderSectionOrder.moving(order, dragged, target, shown), dragged, ReorderInput.DRAG)
    }

    fun keepMove(id: ReaderSection, next: List<ReaderSection>) =
        keep(next, id, ReorderInput.ACCESSIBILITY)

    private fun keep(next: List<ReaderSection>, moved: ReaderSection, input: ReorderInput) {
        // An unchanged order saves nothing and records no usage.
        if (next == order) return
        AppPrefs.updateReaderSectionOrder(ReaderSectionOrder.encode(next))
        val target = if (moved == ReaderSection.SIDEBAR) {
            ReorderTarget.SIDEBAR
        } else {
            ReorderTarget.COLUMN
        }
        ReorderUsage.moved(target, input)
    }
}
