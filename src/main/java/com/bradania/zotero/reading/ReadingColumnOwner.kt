/*
 * Names which reading-column tool owns a pointer gesture; NONE means none does.
 */
package com.bradania.zotero.reading

enum class ReadingColumnOwner {
    MARKER, STICKY, AREA, INK_DRAW, INK_ERASE, SELECTION, NONE
}
