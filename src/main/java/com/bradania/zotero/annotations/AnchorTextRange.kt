/*
 * Stores a text range as a start offset plus a length.
 */
package com.bradania.zotero.annotations

data class AnchorTextRange(val location: Int, val length: Int) {
    /**
     * The end is exclusive: location 5 and length 3 give end 8.
     */
    val end: Int get() = location + length
}
