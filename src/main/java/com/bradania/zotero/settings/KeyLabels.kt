/*
 * Turns the dotted label keys that the shortcut catalogue uses into Android string resource ids.
 * It does this through one fixed lookup table held in a singleton object. Callers hand a key to
 * of, which reads the table and throws IllegalStateException when the key is missing. A catalogue
 * entry with no row here therefore fails when its label is resolved, instead of showing an empty
 * or raw label. To add a shortcut label, add a catalogue key and a matching row here.
 */
package com.bradania.zotero.settings

import com.bradania.zotero.R

/**
 * Resolves the per-key labels declared by the shortcut catalogue (`labelKey`) to string
 * resources.
 *
 * [of] fails loudly for a key it doesn't know, rather than silently rendering a raw key.
 */
internal object KeyLabels {
    /**
     * Lookup needs the exact catalogue string, so a typo or rename on either side becomes a miss
     * and an exception from of. Several keys reuse strings from other screens: keys.settings uses
     * settings_title, keys.undo uses reader_undo and keys.group.theme uses themes_none. Editing
     * those strings also changes the shortcut labels. The map is public, so code can read it
     * directly and skip the check that of performs. The values are only ids, and whatever renders
     * them turns them into text.
     */
    val resources: Map<String, Int> = mapOf(
        "keys.group.app" to R.string.keys_group_app,
        "keys.group.library" to R.string.keys_group_library,
        "keys.group.paper" to R.string.keys_group_paper,
        "keys.group.reading" to R.string.keys_group_reading,
        "keys.group.theme" to R.string.themes_none,
        "keys.searchLibrary" to R.string.keys_search_library,
        "keys.toggleSidebar" to R.string.keys_toggle_sidebar,
        "keys.settings" to R.string.settings_title,
        "keys.openFile" to R.string.keys_open_file,
        "keys.openDocuments" to R.string.reader_shelf,
        "keys.nextPaper" to R.string.keys_next_paper,
        "keys.previousPaper" to R.string.keys_previous_paper,
        "keys.theme" to R.string.themes_toolbar_a11y,
        "keys.open" to R.string.keys_open,
        "keys.addPdf" to R.string.keys_add_pdf,
        "keys.find" to R.string.keys_find,
        "keys.goToPage" to R.string.keys_go_to_page,
        "keys.nextMatch" to R.string.keys_next_match,
        "keys.previousMatch" to R.string.keys_previous_match,
        "keys.pageUp" to R.string.keys_page_up,
        "keys.pageDown" to R.string.keys_page_down,
        "keys.lineUp" to R.string.keys_line_up,
        "keys.lineDown" to R.string.keys_line_down,
        "keys.firstPage" to R.string.keys_first_page,
        "keys.lastPage" to R.string.keys_last_page,
        "keys.copyWithPage" to R.string.cite_copy_with_page,
        "keys.copyWithCitation" to R.string.cite_copy_with_citation,
        "keys.similarPassages" to R.string.similar_find,
        "keys.sendToTheme" to R.string.themes_send,
        "keys.zoomIn" to R.string.keys_zoom_in,
        "keys.zoomOut" to R.string.keys_zoom_out,
        "keys.fitWidth" to R.string.keys_fit_width,
        "keys.toggleZoom" to R.string.keys_toggle_zoom,
        "keys.mode" to R.string.keys_mode,
        "keys.dualPane" to R.string.keys_dual_pane,
        "keys.figureSlot" to R.string.keys_figure_slot,
        "keys.figurePrevious" to R.string.figure_slot_previous,
        "keys.figureNext" to R.string.figure_slot_next,
        "keys.highlight" to R.string.reader_highlight,
        "keys.underline" to R.string.reader_underline,
        "keys.pen" to R.string.reader_pen,
        "keys.eraser" to R.string.reader_eraser,
        "keys.undo" to R.string.reader_undo,
        "keys.redo" to R.string.reader_redo,
        "keys.bookmark" to R.string.reader_bookmark,
        "keys.export" to R.string.reader_export,
        "keys.closePane" to R.string.keys_close_pane,
        "keys.delete" to R.string.keys_delete,
        "keys.escape" to R.string.keys_escape,
        "keys.readingFind" to R.string.keys_reading_find,
        "keys.textLarger" to R.string.reading_text_larger,
        "keys.textSmaller" to R.string.reading_text_smaller,
        "keys.textReset" to R.string.keys_text_reset,
        "keys.readAloud" to R.string.read_aloud_start,
        "keys.readingSplit" to R.string.keys_reading_split,
        "keys.readingBookmark" to R.string.reading_bookmark,
        "keys.theme.selectUp" to R.string.keys_theme_select_up,
        "keys.theme.selectDown" to R.string.keys_theme_select_down,
        "keys.theme.moveUp" to R.string.keys_theme_move_up,
        "keys.theme.moveDown" to R.string.keys_theme_move_down,
        "keys.theme.openSource" to R.string.themes_outline_open_source,
    )

    /** The label resource for [labelKey] -- loud if the catalogue names a key we don't map. */
    fun of(labelKey: String): Int = checkNotNull(resources[labelKey]) { "no label for $labelKey" }
}
