/*
 * Renders one outline entry of a lazy list by casting the item to OpenPdfDocument.OutlineEntry. It
 * highlights the entry when its pageIndex equals controller.sidebarCurrentPageIndex, and a tap
 * calls controller.jumpToOutline.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bradania.zotero.pdf.OpenPdfDocument

// Lambda class: itemContent composable for outline/ToC rows; captures items and controller
class OutlineListItem(
    private val items: List<Any?>,
    private val controller: ReaderController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val e = items[i] as OpenPdfDocument.OutlineEntry
        val active = e.pageIndex == controller.sidebarCurrentPageIndex
        OutlineRow(e, active) { controller.jumpToOutline(e) }
    }
}
