/*
 * Holds the help guide's fixed table of contents: nine sections, each with an id, a
 * string-resource title and an ordered list of pages named by slug. The full list is built once in
 * the object and never changed. `sections(offered)` derives a filtered view from it by copying
 * each section with only the pages whose slug `offered.shows` accepts. The filter keeps every
 * section and its position, so a section can come back with an empty page list, and callers that
 * render it must handle that case.
 */
package com.bradania.zotero.help

import androidx.annotation.StringRes
import com.bradania.zotero.R

/**
 * The guide's sections and their pages, in display order.
 */
object GuideChapters {

    data class Page(val slug: String, @StringRes val title: Int)
    /**
     * One guide section. Being a data class gives it `copy`, which `sections(offered)` uses to
     * swap in the filtered `pages` while keeping `id` and `title`. A section id and a page slug
     * may share text, as "library" does, since the two are never compared.
     */
    data class Section(val id: String, @StringRes val title: Int, val pages: List<Page>)

    /**
     * The unfiltered table in display order, with 49 pages across nine sections; the "data"
     * section holds only "archive". For example, if `offered` shows only "archive",
     * `sections(offered)` still returns all nine sections. Eight of them have empty `pages`, and
     * "data" keeps its single page.
     */
    val sections: List<Section> = listOf(
        Section(
            "start", R.string.guide_section_start, listOf(
                Page("getting-started", R.string.guide_page_getting_started),
                Page("accounts", R.string.guide_page_accounts),
                Page("trial-and-purchase", R.string.guide_page_trial_and_purchase),
            )
        ),
        Section(
            "library", R.string.guide_section_library, listOf(
                Page("library", R.string.guide_page_library),
                Page("library-sync", R.string.guide_page_library_sync),
                Page("downloads", R.string.guide_page_downloads),
                Page("add-pdf", R.string.guide_page_add_pdf),
                Page("local-pdf", R.string.guide_page_local_pdf),
                Page("webdav", R.string.guide_page_webdav),
                Page("linked-files", R.string.guide_page_linked_files),
                Page("watched-folder", R.string.guide_page_watched_folder),
            )
        ),
        Section(
            "reading", R.string.guide_section_reading, listOf(
                Page("reader", R.string.guide_page_reader),
                Page("toolbar", R.string.guide_page_toolbar),
                Page("reading-mode", R.string.guide_page_reading_mode),
                Page("translation", R.string.guide_page_translation),
                Page("two-panes", R.string.guide_page_two_panes),
                Page("open-papers", R.string.guide_page_open_papers),
                Page("figure-panel", R.string.guide_page_figure_panel),
                Page("citations", R.string.guide_page_citations),
                Page("ocr", R.string.guide_page_ocr),
            )
        ),
        Section(
            "annotating", R.string.guide_section_annotating, listOf(
                Page("highlights", R.string.guide_page_highlights),
                Page("sticky-notes", R.string.guide_page_sticky_notes),
                Page("handwriting", R.string.guide_page_handwriting),
                Page("zotero-annotations", R.string.guide_page_zotero_annotations),
                Page("annotation-sync", R.string.guide_page_annotation_sync),
                Page("handwriting-sync", R.string.guide_page_handwriting_sync),
                Page("history", R.string.guide_page_history),
            )
        ),
        Section(
            "finding", R.string.guide_section_finding, listOf(
                Page("search", R.string.guide_page_search),
                Page("handwriting-search", R.string.guide_page_handwriting_search),
                Page("similar-passages", R.string.guide_page_similar_passages),
            )
        ),
        Section(
            "writing", R.string.guide_section_writing, listOf(
                Page("research-themes", R.string.guide_page_research_themes),
                Page("ai-organize", R.string.guide_page_ai_organize),
                Page("manuscript", R.string.guide_page_manuscript),
                Page("copy-and-cite", R.string.guide_page_copy_and_cite),
                Page("notes-folder", R.string.guide_page_notes_folder),
                Page("extract-figures-tables", R.string.guide_page_extract_figures_tables),
                Page("compare-sections", R.string.guide_page_compare_sections),
                Page("paper-cards", R.string.guide_page_paper_cards),
                Page("export", R.string.guide_page_export),
            )
        ),
        Section("data", R.string.guide_section_data, listOf(Page("archive", R.string.guide_page_archive))),
        Section(
            "controls", R.string.guide_section_controls, listOf(
                Page("keyboard-shortcuts", R.string.guide_page_keyboard_shortcuts),
                Page("touch-and-pen", R.string.guide_page_touch_and_pen),
                Page("icons", R.string.guide_page_icons),
            )
        ),
        Section(
            "help", R.string.guide_section_help, listOf(
                Page("settings", R.string.guide_page_settings),
                Page("ai-settings", R.string.guide_page_ai_settings),
                Page("ai-key", R.string.guide_page_ai_key),
                Page("troubleshooting", R.string.guide_page_troubleshooting),
                Page("updates", R.string.guide_page_updates),
                Page("privacy", R.string.guide_page_privacy),
            )
        ),
    )

    /** Every section, keeping only the pages [offered] shows. */
    fun sections(offered: Guide.Offered): List<Section> = sections.map { section ->
        section.copy(pages = section.pages.filter { offered.shows(it.slug) })
    }
}
