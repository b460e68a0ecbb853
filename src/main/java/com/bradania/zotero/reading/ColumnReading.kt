package com.bradania.zotero.reading

/** How a page's content reads: where it splits, how wide its content is, and whether it shows two columns
 * or reads as one. */
public class ColumnReading(
    public val splitX: Float?,
    public val contentWidth: Float,
    public val showsTwoColumns: Boolean,
    public val readsAsOneColumn: Boolean,
) {
    /**
     * NONE has a null splitX and both flags false, so it reports neither two columns nor one.
     */
    public companion object {
        /** The reading that splits nothing. */
        public val NONE: ColumnReading = ColumnReading(
            splitX = null,
            contentWidth = 0f,
            showsTwoColumns = false,
            readsAsOneColumn = false,
        )
    }
}
