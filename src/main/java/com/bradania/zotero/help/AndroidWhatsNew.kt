/*
 * Holds the Android "What's New" cards, grouped by revision, and decides which of them a given
 * device and account may see. It also resolves each card's title, body and icon. The catalog is
 * built once, when the object is first used. catalogFor runs every card through isShown against
 * the caller's flags and returns the filtered catalog. For each card that remains, callers then
 * ask titleOf and bodyOf for its string resources, which come from the STRINGS map keyed by card
 * id, and iconOf for its Material icon, chosen by the card's icon key. A card's id drives both its
 * visibility and its text, while its second argument picks its icon.
 */
package com.bradania.zotero.help

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DesignServices
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.material.icons.outlined.Functions
import androidx.compose.material.icons.outlined.InsertChart
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.StickyNote2
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.SyncAlt
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.TextIncrease
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.ui.graphics.vector.ImageVector

import com.bradania.zotero.R
import com.bradania.zotero.edition.BradaniaEdition

/**
 * The Android "What's New" cards, grouped by revision, together with their title/body strings
 * and material icons, all looked up by card id.
 */
object AndroidWhatsNew {

    /**
     * The revisions go into a list in the order rev is called, here 1 through 14 ascending with
     * each revision used once. Card ids must stay unique across revisions, because isShown and
     * STRINGS look cards up by id alone. Adding a card needs an entry in STRINGS and a matching
     * case in iconOf. It also needs an entry in AI_CARDS or LIBRARY_ACCOUNT_CARDS, or a case in
     * isShown, if it should be hidden in some setups.
     */
    val catalog: WhatsNewCatalog =
        WhatsNewCatalog(
            buildList {
                // Local helper visible only inside this buildList block. It turns one revision
                // number and its cards into a single list entry.
                fun rev(revision: Int, vararg cards: WhatsNewCard) {
                    // The vararg arrives as an array, and toList turns it into the List that each
                    // pair holds. A call with no cards would still add a revision with an empty
                    // list.
                    add(revision to cards.toList())
                }
                // Cards grouped by the revision that introduced them.
                rev(
                    1,
                    WhatsNewCard("sticky_panels", "sticky", "sticky-notes", "multiple-panels"),
                    WhatsNewCard("split_restore", "split", "two-panes", "return"),
                    WhatsNewCard("sync_replay", "sync", "annotation-sync", "sync-now"),
                )
                // Revision 2 has one card. Its id and icon key are both "webdav", and
                // LIBRARY_ACCOUNT_CARDS lists it, so catalogFor drops it when libraryAccount is
                // false.
                rev(
                    2,
                    WhatsNewCard(
                        "webdav",
                        "webdav",
                        "webdav",
                        "zotero-set-up",
                    ),
                )
                // Revision 3 has the largest batch, eight cards. None of these ids is named in
                // isShown or either gate set, so all eight are shown in every setup.
                rev(
                    3,
                    WhatsNewCard("themes", "themes", "research-themes", "open"),
                    WhatsNewCard("extract", "extract", "extract-figures-tables", "one-paper"),
                    WhatsNewCard("compare", "compare", "compare-sections", "make"),
                    WhatsNewCard("manuscript", "manuscript", "manuscript", "open"),
                    WhatsNewCard("cite", "cite", "copy-and-cite", "copy-with-page"),
                    WhatsNewCard(
                        "notes_folder",
                        "notes_folder",
                        "notes-folder",
                        "setup",
                    ),
                    WhatsNewCard("similar", "similar", "similar-passages", "find"),
                    WhatsNewCard(
                        "keys",
                        "keys",
                        "keyboard-shortcuts",
                        "android",
                    ),
                )
                // This card uses the five-argument constructor form, as do "desktop" and
                // "ai_organize" below. It is shown in every setup.
                rev(4, WhatsNewCard("device_roles", "device", "settings", "device-role", "device_layout"))
                // "plugin_extra" is listed in LIBRARY_ACCOUNT_CARDS, so a setup without a library
                // account sees revision 5 with no cards left after filtering.
                rev(5, WhatsNewCard("plugin_extra", "extension", "library", "filter"))
                // "webdav_in_place" shares the "webdav" icon key with two other cards and is
                // library-only. "desktop" is not gated, so this revision keeps at least one card
                // in every setup.
                rev(6, WhatsNewCard("webdav_in_place", "webdav", "webdav", "zotero-open"), WhatsNewCard("desktop", "desktop", "trial-and-purchase", "overview", "desktop_link"))
                // Two of these three cards are library-only ("theme_zotero" and "across_zotero").
                // Without a library account only "ocr_chinese" remains in revision 7.
                rev(
                    7,
                    WhatsNewCard("theme_zotero", "zotero_note", "research-themes", "open"),
                    WhatsNewCard("across_zotero", "search", "search", "across-papers"),
                    WhatsNewCard("ocr_chinese", "ocr", "ocr", "how"),
                )
                // Revision 8 has two gated cards. "theme_zotero_sync" needs a library account, and
                // "eink" needs einkOptimized. So a non-E-Ink, non-library setup keeps "tool_rail"
                // and "citation_styles".
                rev(8, WhatsNewCard("tool_rail", "tool_rail", "toolbar", "open"), WhatsNewCard("theme_zotero_sync", "both_ways", "research-themes", "export"), WhatsNewCard("citation_styles", "citation", "copy-and-cite", "copy-with-page"), WhatsNewCard("eink", "eink", "touch-and-pen", "eink"))
                // Only "text_size" is gated here, by the compact flag. With compact false,
                // revision 9 keeps the other three cards.
                rev(9, WhatsNewCard("inline_math", "formula", "reading-mode", "formulas"), WhatsNewCard("author_endnotes", "endnotes", "reading-mode", "endnotes"), WhatsNewCard("figures", "figure", "extract-figures-tables", "complete-figures"), WhatsNewCard("text_size", "text_size", "reading-mode", "text-size"))
                // "translation" is not gated and is always shown.
                rev(10, WhatsNewCard("translation", "translate", "translation", "start"))
                // Revision 11 mixes three different gates. For example, with aiOffered false,
                // ownKeyOffered true and libraryAccount false, "ai_organize", "paper_cards" and
                // "webdav_notice" are dropped. That leaves "ai_own_key", "translation_languages"
                // and "split_reorder".
                rev(
                    11,
                    WhatsNewCard("ai_organize", "ai", "ai-organize", "run", "across_papers"),
                    WhatsNewCard("paper_cards", "cards", "paper-cards", "make"),
                    WhatsNewCard("ai_own_key", "key", "ai-settings", "own-key"),
                    WhatsNewCard("translation_languages", "globe", "translation", "languages"),
                    WhatsNewCard("split_reorder", "swap", "two-panes", "reorder"),
                    WhatsNewCard(
                        "webdav_notice",
                        "webdav",
                        "webdav",
                        "zotero-open",
                    ),
                )
                // The remaining revisions, 12 to 14, hold only cards that isShown never gates.
                rev(12, WhatsNewCard("diagnostics_send", "diagnostics", "troubleshooting", "diagnostics"))
                // "page_color" is shown in every setup.
                rev(13, WhatsNewCard("page_color", "palette", "settings", "appearance"))
                // The strings for both of these cards use the whats_new_ resource prefix rather
                // than whatsnew_. Their STRINGS entries must keep that spelling.
                rev(14, WhatsNewCard("translation_reach", "translate", "translation", "languages"), WhatsNewCard("structures", "cube", "figure-panel", "structures"))
            },
        )

    /** Cards shown only where AI is offered. */
    val AI_CARDS: Set<String> = setOf(
        "ai_organize",
        "paper_cards",
    )

    /** Cards shown only to a library account. */
    val LIBRARY_ACCOUNT_CARDS: Set<String> = setOf(
        "sync_replay",
        "webdav",
        "webdav_in_place",
        "webdav_notice",
        "theme_zotero",
        "theme_zotero_sync",
        "across_zotero",
        "plugin_extra",
    )

    /**
     * Whether [card] is shown: library cards only to a library account, the E-Ink card only when
     * E-Ink optimized, the text-size card only on the compact build, AI cards only when AI is
     * offered and the own-key card only when an own key is offered. Every other card is shown.
     */
    fun isShown(
        card: WhatsNewCard,
        einkOptimized: Boolean,
        compact: Boolean = true,
        aiOffered: Boolean = true,
        ownKeyOffered: Boolean = true,
        libraryAccount: Boolean = BradaniaEdition.current.hasLibraryAccount,
    ): Boolean =
        when {
            // The branches are tested top to bottom and the first match decides, so an id in
            // LIBRARY_ACCOUNT_CARDS is governed only by libraryAccount. For example, "sync_replay"
            // with libraryAccount false returns false whatever the other flags are. No id
            // currently falls under two branches.
            card.id in LIBRARY_ACCOUNT_CARDS -> libraryAccount
            // einkOptimized has no default, so every caller must state it. With false, the "eink"
            // card from revision 8 is hidden.
            card.id == "eink" -> einkOptimized
            // compact defaults to true, so the text-size card is shown unless a caller passes
            // false.
            card.id == "text_size" -> compact
            // AI_CARDS holds only "ai_organize" and "paper_cards". "ai_own_key" is not in that set
            // and is judged on the next line by its own flag. So aiOffered false with
            // ownKeyOffered true still shows the own-key card.
            card.id in AI_CARDS -> aiOffered
            // This is the last gated case. Any id not matched above falls to the else branch and
            // is shown.
            card.id == "ai_own_key" -> ownKeyOffered
            else -> true
        }

    /** The catalog restricted to [isShown] cards. */
    fun catalogFor(
        einkOptimized: Boolean,
        compact: Boolean = true,
        aiOffered: Boolean = true,
        ownKeyOffered: Boolean = true,
        libraryAccount: Boolean = BradaniaEdition.current.hasLibraryAccount,
    ): WhatsNewCatalog =
        catalog.filterCards {
            // All six flags are passed through explicitly, so isShown's own defaults are never
            // used here. libraryAccount is read from BradaniaEdition once per catalogFor call, not
            // once per card.
            isShown(
                it,
                einkOptimized,
                compact,
                aiOffered,
                ownKeyOffered,
                libraryAccount,
            )
        }

    /** Title and body string resources per card id. */
    private val STRINGS: Map<String, Pair<Int, Int>> =
        mapOf(
            "sticky_panels" to (R.string.whatsnew_sticky_title to R.string.whatsnew_sticky_body),
            "split_restore" to (R.string.whatsnew_split_title to R.string.whatsnew_split_body),
            "sync_replay" to (R.string.whatsnew_sync_title to R.string.whatsnew_sync_body),
            "webdav" to (R.string.whatsnew_webdav_title to R.string.whatsnew_webdav_body),
            "themes" to (R.string.whatsnew_themes_title to R.string.whatsnew_themes_body),
            "extract" to (R.string.whatsnew_extract_title to R.string.whatsnew_extract_body),
            "compare" to (R.string.whatsnew_compare_title to R.string.whatsnew_compare_body),
            "manuscript" to (R.string.whatsnew_manuscript_title to R.string.whatsnew_manuscript_body),
            "cite" to (R.string.whatsnew_cite_title to R.string.whatsnew_cite_body),
            "notes_folder" to (R.string.whatsnew_notes_folder_title to R.string.whatsnew_notes_folder_body),
            "similar" to (R.string.whatsnew_similar_title to R.string.whatsnew_similar_body),
            "keys" to (R.string.whatsnew_keys_title to R.string.whatsnew_keys_body),
            "device_roles" to (R.string.whatsnew_device_roles_title to R.string.whatsnew_device_roles_body),
            "plugin_extra" to (R.string.whatsnew_plugin_extra_title to R.string.whatsnew_plugin_extra_body),
            "webdav_in_place" to (R.string.whatsnew_webdav_in_place_title to R.string.whatsnew_webdav_in_place_body),
            "desktop" to (R.string.whatsnew_desktop_title to R.string.whatsnew_desktop_body),
            "theme_zotero" to (R.string.whatsnew_theme_zotero_title to R.string.whatsnew_theme_zotero_body),
            "across_zotero" to (R.string.whatsnew_across_zotero_title to R.string.whatsnew_across_zotero_body),
            "ocr_chinese" to (R.string.whatsnew_ocr_chinese_title to R.string.whatsnew_ocr_chinese_body),
            "tool_rail" to (R.string.whatsnew_tool_rail_title to R.string.whatsnew_tool_rail_body),
            "theme_zotero_sync" to (R.string.whatsnew_theme_zotero_sync_title to R.string.whatsnew_theme_zotero_sync_body),
            "citation_styles" to (R.string.whatsnew_citation_styles_title to R.string.whatsnew_citation_styles_body),
            "eink" to (R.string.whatsnew_eink_title to R.string.whatsnew_eink_body),
            "inline_math" to (R.string.whatsnew_inline_math_title to R.string.whatsnew_inline_math_body),
            "author_endnotes" to (R.string.whatsnew_author_endnotes_title to R.string.whatsnew_author_endnotes_body),
            "figures" to (R.string.whatsnew_figures_title to R.string.whatsnew_figures_body),
            "text_size" to (R.string.whatsnew_text_size_title to R.string.whatsnew_text_size_body),
            "translation" to (R.string.whatsnew_translation_title to R.string.whatsnew_translation_body),
            "ai_organize" to (R.string.whatsnew_ai_organize_title to R.string.whatsnew_ai_organize_body),
            "paper_cards" to (R.string.whatsnew_paper_cards_title to R.string.whatsnew_paper_cards_body),
            "ai_own_key" to (R.string.whatsnew_ai_own_key_title to R.string.whatsnew_ai_own_key_body),
            "translation_languages" to (R.string.whatsnew_translation_languages_title to R.string.whatsnew_translation_languages_body),
            "split_reorder" to (R.string.whatsnew_split_reorder_title to R.string.whatsnew_split_reorder_body),
            "webdav_notice" to (R.string.whatsnew_webdav_notice_title to R.string.whatsnew_webdav_notice_body),
            "diagnostics_send" to (R.string.whatsnew_diagnostics_send_title to R.string.whatsnew_diagnostics_send_body),
            "page_color" to (R.string.whatsnew_page_color_title to R.string.whatsnew_page_color_body),
            "structures" to (R.string.whats_new_structures_title to R.string.whats_new_structures_body),
            "translation_reach" to (R.string.whats_new_translation_reach_title to R.string.whats_new_translation_reach_body),
        )

    /**
     * Lookup is by card id only. An id without a STRINGS entry makes checkNotNull throw an
     * IllegalStateException naming that id. This differs from iconOf, which falls back quietly.
     * Every id in the current catalog has an entry.
     */
    private fun stringsOf(card: WhatsNewCard): Pair<Int, Int> =
        checkNotNull(STRINGS[card.id]) { "no strings for card ${card.id}" }

    /**
     * Returns the first resource of the pair, which is the title, and throws for an id missing
     * from STRINGS.
     */
    fun titleOf(card: WhatsNewCard): Int = stringsOf(card).first

    /**
     * Returns the second resource of the pair, which is the body, and throws in the same way as
     * titleOf.
     */
    fun bodyOf(card: WhatsNewCard): Int = stringsOf(card).second

    /**
     * Chooses the icon by the card's icon key, not its id, so several cards can share one icon, as
     * the three "webdav" cards do. Two keys, "compare" and "cards", also map to the same
     * TableChart icon. Every icon key used in the catalog has a case here. An unknown key does not
     * throw but gets AutoAwesome, the same icon as "ai".
     */
    fun iconOf(card: WhatsNewCard): ImageVector =
        when (card.icon) {
            "sticky" -> Icons.Outlined.StickyNote2
            "split" -> Icons.Outlined.VerticalSplit
            "sync" -> Icons.Outlined.Sync
            "webdav" -> Icons.Outlined.CloudSync
            "themes" -> Icons.Outlined.Lightbulb
            "extract" -> Icons.Outlined.PhotoLibrary
            "compare" -> Icons.Outlined.TableChart
            "manuscript" -> Icons.Outlined.Description
            "cite" -> Icons.Outlined.ContentCopy
            "notes_folder" -> Icons.Outlined.EditNote
            "similar" -> Icons.Outlined.FindInPage
            "keys" -> Icons.Outlined.Keyboard
            "device" -> Icons.Outlined.Devices
            "extension" -> Icons.Outlined.Extension
            "desktop" -> Icons.Outlined.Laptop
            "zotero_note" -> Icons.AutoMirrored.Outlined.NoteAdd
            "search" -> Icons.Outlined.Search
            "ocr" -> Icons.Outlined.DocumentScanner
            "tool_rail" -> Icons.Outlined.DesignServices
            "both_ways" -> Icons.Outlined.SyncAlt
            "citation" -> Icons.Outlined.FormatQuote
            "eink" -> Icons.Outlined.TextIncrease
            "formula" -> Icons.Outlined.Functions
            "endnotes" -> Icons.AutoMirrored.Outlined.Notes
            "figure" -> Icons.Outlined.InsertChart
            "text_size" -> Icons.Outlined.FormatSize
            "translate" -> Icons.Outlined.Translate
            "ai" -> Icons.Outlined.AutoAwesome
            "swap" -> Icons.Outlined.SwapHoriz
            "key" -> Icons.Outlined.Key
            "globe" -> Icons.Outlined.Language
            "cards" -> Icons.Outlined.TableChart
            "palette" -> Icons.Outlined.Palette
            "diagnostics" -> Icons.Outlined.Build
            "cube" -> Icons.Outlined.ViewInAr
            else -> Icons.Outlined.AutoAwesome
        }
}
