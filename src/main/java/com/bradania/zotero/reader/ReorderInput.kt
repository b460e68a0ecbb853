package com.bradania.zotero.reader

/**
 * How a reorder was requested, with the string form used for it in [wire].
 */
enum class ReorderInput(val wire: String) {
    /**
     * Editing a string changes the wire form; renaming a constant does not.
     */
    DRAG("drag"),
    MENU("menu"),
    ACCESSIBILITY("accessibility"),
}
