/*
 * Enumerates every in-app hint with the string key it is persisted under, the help topic its link
 * opens and an optional section within that topic. Stored keys map back to cases through fromKey,
 * and needsLibraryAccount flags three cases as needing a library account.
 */
package com.bradania.zotero.help

/**
 * Every in-app hint. Each case carries its persisted [key], the help topic [slug] its
 * "more" link opens, and an optional in-page [anchor] within that topic.
 */
enum class HintId(val key: kotlin.String, val slug: kotlin.String?, val anchor: kotlin.String? = null) {
    /**
     * Keys should stay unique and unchanged, since fromKey returns the first case whose key
     * matches a stored string.
     */
    READER_BASICS("hint.reader.basics", "reader", anchor = "layout"),
    READING_MODE("hint.reading_mode", "reading-mode", anchor = "open"),
    READING_MODE_MENUS("hint.reading_mode.menus", "reading-mode", anchor = "menus"),
    READING_MODE_FIGURES("hint.reading_mode.figures", "figure-panel", anchor = "open"),
    OPEN_PAPERS("hint.open_papers", "open-papers", anchor = "switch"),
    TWO_PANES("hint.two_panes", "two-panes", anchor = "open"),
    /**
     * Several cases share a slug and differ only by anchor; this one and TWO_PANES both open
     * two-panes.
     */
    SPLIT_ARRANGEMENT("hint.split.arrangement", "two-panes", anchor = "arrangement"),
    FIGURE_PANEL("hint.figure_panel", "figure-panel", anchor = "open"),
    CITATIONS("hint.citations", "citations", anchor = "show"),
    CITED_PAPER("hint.cited_paper", "citations", anchor = "card"),
    COPY_WITH_PAGE("hint.copy_with_page", "copy-and-cite", anchor = "copy-with-page"),
    RESEARCH_THEME("hint.research_theme", "research-themes", anchor = "send"),
    CROSS_SEARCH("hint.cross_search", "search", anchor = "across-papers"),
    HANDWRITING_SYNC("hint.handwriting.sync", "handwriting-sync", anchor = "where"),
    HANDWRITING_SEARCH("hint.handwriting_search", "handwriting-search", anchor = "find"),
    STICKY_MOVE("hint.sticky.move", "sticky-notes", anchor = "edit"),
    SYNC_CONFLICT("hint.sync.conflict", "annotation-sync", anchor = "conflicts"),
    LIBRARY_ROW_MENU("hint.library.row_menu", "library", anchor = "row-menu"),
    SHORTCUTS("hint.shortcuts", "keyboard-shortcuts", anchor = "see-list"),
    ADD_PDF("hint.add_pdf", "add-pdf", anchor = "add"),
    NOTES_FOLDER("hint.notes_folder", "notes-folder", anchor = "setup"),
    OCR_HL_PEN("hint.ocr.hl_pen", "ocr", anchor = "highlight"),
    STYLUS_ONLY("hint.stylus_only", "touch-and-pen", anchor = "stylus"),
    /**
     * This has the same slug and anchor as READER_BASICS, so both links open the same section.
     */
    TOOLBAR_MORE("hint.toolbar.more", "reader", anchor = "layout"),
    TRY_INK("hint.try_ink", "touch-and-pen", anchor = "pencil"),

    ;

    /** Whether this hint only applies with a library account. */
    val needsLibraryAccount get() = this == HANDWRITING_SYNC || this == SYNC_CONFLICT || this == ADD_PDF

    /**
     * fromKey scans entries in declaration order, so an unknown key gives null rather than an
     * error.
     */
    companion object {
        /** Resolves persisted keys; `null` for unknown ones. */
        fun fromKey(key: kotlin.String): HintId? = entries.firstOrNull { it.key == key }
    }
}
