package com.bradania.zotero.reader

/**
 * The operations offered for a detected visual, in display order.
 */
enum class ReadingFigureAction {
    /** Save the crop as a PNG. */
    SAVE_PNG,

    /** Put the crop on the clipboard as an image. */
    COPY_IMAGE,

    /** A table only: write the structured rows out as `.csv`. */
    SAVE_CSV,

    /** A table only: put the header-plus-rows form on the clipboard for a sheet. */
    COPY_CELLS;

    companion object {
        /**
         * The actions offered for a visual, in the order they are laid out.
         * A table leads with its structured forms, then the picture.
         */
        fun actions(isTable: Boolean): List<ReadingFigureAction> = if (isTable) {
            // A table gets no COPY_IMAGE entry, so its picture is reachable only through the PNG
            // save.
            listOf(SAVE_CSV, COPY_CELLS, SAVE_PNG)
        } else {
            // Non-tables never get the CSV or cell actions, which need structured rows.
            listOf(SAVE_PNG, COPY_IMAGE)
        }
    }
}
