package com.bradania.zotero.reader

/**
 * Opens a page link through [ReaderController.openPageLink].
 */
internal class OpenPageLink(private val controller: ReaderController) : (Int) -> Unit {
    /**
     * The page is passed on as given, with no clamping here.
     */
    override fun invoke(page: Int) {
        controller.openPageLink(page)
    }
}
