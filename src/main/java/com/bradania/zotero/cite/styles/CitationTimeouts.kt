package com.bradania.zotero.cite.styles

/**
 * Timeouts for citation formatting.
 */
object CitationTimeouts {
    /** Timeout for copying a citation. */
    const val COPY_MILLIS = 4_000L

    /** Timeout for exporting citations. */
    const val EXPORT_MILLIS = 15_000L
}
