package com.bradania.zotero.translation

/**
 * pageIndex is 0-based whichever source it came from.
 */
class OverlayLine(
    val pageIndex: Int,
    /** PDF-point rect (top-left → bottom-right, normalised min/max). */
    val rect: PdfRect,
    /** lineMap utf16Length, or null if the lineMap entry doesn't carry one. */
    val utf16Length: Int?,
    /** lineMap fontSize, or null. */
    val fontSize: Float?,
)
