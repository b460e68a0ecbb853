package com.bradania.zotero.themes

import com.bradania.zotero.companion.NoteOutline

/**
 * Stepping over a note outline: the selectable stops are the blocks that are shown,
 * and an unset or stale selection enters at one end instead of nowhere.
 */
object ThemeOutlineKeys {

    fun selectable(outline: NoteOutline): List<NoteOutline.Block> =
        outline.blocks.filter(ThemeOutlineRows::shown)

    /** The block id one stop from [selectedId], or null when nothing is selectable. */
    fun stepped(outline: NoteOutline, selectedId: String?, delta: Int): String? {
        val stops = selectable(outline)
        if (stops.isEmpty()) return null
        // A null or stale id gives -1 here, which the entry branch below handles.
        val index = stops.indexOfFirst { it.id == selectedId }
        // Steps clamp at the ends rather than wrapping: with 3 stops, index 2 plus 1 stays at 2.
        val target = when {
            // No matching selection: forward enters at the top, otherwise at the bottom.
            index < 0 -> if (delta > 0) 0 else stops.lastIndex
            else -> (index + delta).coerceIn(0, stops.lastIndex)
        }
        return stops[target].id
    }
}
