package com.bradania.zotero.reader

/** The surface a drag-to-reorder gesture happened on; its [wire] name goes into the reorder analytics value. */
enum class ReorderTarget(val wire: String) {
    /**
     * Wire names form the recorded analytics values, so renaming one changes what is reported.
     */
    PANES("panes"),
    READING_PDF("reading_pdf"),
    SIDEBAR("sidebar"),
    COLUMN("column"),
}
