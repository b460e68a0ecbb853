/*
 * Jumps to a history row's page, shifted to zero-based; rows with a null page do nothing.
 */
package com.bradania.zotero.reader

import com.bradania.zotero.annotations.AnnotationDocModel

internal class HistoryPageJump(
    private val row: AnnotationDocModel.HistoryRow,
    private val controller: ReaderController,
) : () -> Unit {
    override fun invoke() {
        row.page?.let { controller.jumpToPage(it - 1) }
    }
}
