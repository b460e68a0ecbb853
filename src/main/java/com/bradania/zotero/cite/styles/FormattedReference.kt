package com.bradania.zotero.cite.styles

/**
 * Formatted citation and bibliography output for one item.
 *
 */
data class FormattedReference(
    /** The styled bibliography entry. */
    val entry: StyledText,
    /** The styled inline citation. */
    val citation: StyledText,
    /** Whether the text came from the library or the device formatter. */
    val origin: Origin,
) {
    /**
     * Where formatted reference text came from.
     *
     */
    enum class Origin {
        /** Formatted by the library. */
        LIBRARY,
        /** Formatted on the device by the local formatter. */
        DEVICE,
    }
}
