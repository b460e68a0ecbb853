package com.bradania.zotero.reader

/** The reader's document-screen sections, identified in a saved order
 *  by their ids. */
internal enum class ReaderSection(val id: String) {
    SIDEBAR("sidebar"),
    MAIN("main"),
    FIGURE("figure"),
    THEME("theme"),
    MANUSCRIPT("manuscript");

    companion object {
        /**
         * Unknown ids give null rather than throwing, so a saved order can drop them.
         */
        fun fromId(id: String): ReaderSection? = entries.find { it.id == id }
    }
}
