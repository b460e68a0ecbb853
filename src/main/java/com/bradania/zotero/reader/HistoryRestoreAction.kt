/*
 * Click handler that asks the controller to restore the history entry with this row's id.
 */
package com.bradania.zotero.reader

import com.bradania.zotero.annotations.AnnotationDocModel

internal class HistoryRestoreAction(
    private val controller: ReaderController,
    private val row: AnnotationDocModel.HistoryRow,
) : () -> Unit {
    override fun invoke() {
        controller.restoreFromHistory(row.id)
    }
}
