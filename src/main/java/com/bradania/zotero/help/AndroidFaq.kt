/*
 * Holds the fixed help content as groups of questions and decides which questions a given user
 * sees. Each question carries a number string, an icon, title and body string resources, and in
 * one case an action. The number strings are what the filtering keys on: isShown checks a single
 * question against the own-key rule and the library-account set, and groupsShown applies that
 * check to every group and returns filtered copies. Callers pass whether an own key is offered;
 * the library-account flag defaults to the current edition's value, read afresh on each call.
 */
package com.bradania.zotero.help

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BorderColor
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.FileDownloadOff
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.Gesture
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.StickyNote2
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.SyncProblem
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material.icons.outlined.ViewInAr

import com.bradania.zotero.R
import com.bradania.zotero.edition.BradaniaEdition

/**
 * The FAQ groups and questions, with filtering by edition and account.
 */
object AndroidFaq {

    /**
     * The list order is kept by groupsShown, so groups and questions come out in the order written
     * here. The numbers are not sequential and serve as identifiers rather than positions.
     * NEEDS_LIBRARY_ACCOUNT and OWN_KEY compare against these exact strings, so renumbering a
     * question changes whether it is filtered unless those sets are updated to match. F41 is the
     * only question here that passes a FaqAction.
     */
    val groups: List<FaqGroup> = listOf(
        FaqGroup(
            R.string.faq_group_start,
            listOf(
                FaqItem("F1", Icons.AutoMirrored.Outlined.LibraryBooks, R.string.faq_library_title, R.string.faq_library_body),
                FaqItem("F2", Icons.Outlined.Sync, R.string.faq_sync_title, R.string.faq_sync_body),
                FaqItem("F3", Icons.Outlined.CreateNewFolder, R.string.faq_organize_title, R.string.faq_organize_body),
                FaqItem("F4", Icons.Outlined.UploadFile, R.string.faq_add_pdf_title, R.string.faq_add_pdf_body),
                FaqItem("F5", Icons.Outlined.FolderOpen, R.string.faq_local_pdf_title, R.string.faq_local_pdf_body),
                FaqItem("F6", Icons.Outlined.FileDownloadOff, R.string.faq_not_in_storage_title, R.string.faq_not_in_storage_body),
                FaqItem("F37", Icons.Outlined.Dns, R.string.faq_webdav_title, R.string.faq_webdav_body),
                FaqItem("F38", Icons.Outlined.Link, R.string.faq_linked_title, R.string.faq_linked_body)
            )
        ),
        FaqGroup(
            R.string.faq_group_reading,
            listOf(
                FaqItem("F7", Icons.AutoMirrored.Outlined.MenuBook, R.string.faq_reading_mode_title, R.string.help_reading_body),
                FaqItem("F8", Icons.Outlined.Gesture, R.string.faq_reading_ink_title, R.string.faq_reading_ink_body),
                FaqItem("F9", Icons.Outlined.VerticalSplit, R.string.faq_two_panes_title, R.string.help_dual_body),
                FaqItem("F10", Icons.Outlined.Layers, R.string.faq_switch_papers_title, R.string.help_shelf_body),
                FaqItem("F11", Icons.Outlined.PhotoLibrary, R.string.faq_figure_panel_title, R.string.faq_figure_panel_body),
                FaqItem("F12", Icons.Outlined.FormatQuote, R.string.faq_citation_title, R.string.faq_citation_body),
                FaqItem("F13", Icons.Outlined.DocumentScanner, R.string.faq_scanned_title, R.string.faq_scanned_body),
                FaqItem("F44", Icons.Outlined.ViewInAr, R.string.faq_structures_question, R.string.faq_structures_answer)
            )
        ),
        FaqGroup(
            R.string.faq_group_annotating,
            listOf(
                FaqItem("F14", Icons.Outlined.BorderColor, R.string.faq_highlights_title, R.string.help_annotate_body),
                FaqItem("F15", Icons.Outlined.StickyNote2, R.string.faq_sticky_title, R.string.help_sticky_body),
                FaqItem("F16", Icons.Outlined.Draw, R.string.faq_handwriting_title, R.string.help_ink_body),
                FaqItem("F17", Icons.Outlined.TextFields, R.string.faq_text_image_title, R.string.faq_text_image_body),
                FaqItem("F18", Icons.Outlined.CloudSync, R.string.faq_ink_sync_title, R.string.faq_ink_sync_body),
                FaqItem("F19", Icons.Outlined.SyncProblem, R.string.faq_not_sent_title, R.string.help_sync_body),
                FaqItem("F20", Icons.AutoMirrored.Outlined.Undo, R.string.faq_undo_title, R.string.faq_undo_body)
            )
        ),
        FaqGroup(
            R.string.faq_group_finding,
            listOf(
                FaqItem("F21", Icons.Outlined.ManageSearch, R.string.faq_cross_search_title, R.string.faq_cross_search_body),
                FaqItem("F22", Icons.Outlined.Search, R.string.faq_handwriting_search_title, R.string.faq_handwriting_search_body),
                FaqItem("F23", Icons.Outlined.Lightbulb, R.string.faq_themes_title, R.string.faq_themes_body),
                FaqItem("F24", Icons.Outlined.Description, R.string.faq_manuscript_title, R.string.faq_manuscript_body),
                FaqItem("F25", Icons.Outlined.ContentCopy, R.string.faq_cite_title, R.string.faq_cite_body),
                FaqItem("F26", Icons.Outlined.EditNote, R.string.faq_notes_folder_title, R.string.faq_notes_folder_body),
                FaqItem("F27", Icons.Outlined.TableChart, R.string.faq_extract_title, R.string.faq_extract_body),
                FaqItem("F28", Icons.Outlined.FindInPage, R.string.faq_similar_title, R.string.faq_similar_body),
                FaqItem("F42", Icons.Outlined.AutoAwesome, R.string.faq_ai_notes_title, R.string.faq_ai_notes_body),
                // Shown only where an own key is offered (see isShown).
                FaqItem("F43", Icons.Outlined.Key, R.string.faq_ai_own_key_title, R.string.faq_ai_own_key_body),
                FaqItem("F40", Icons.Outlined.Extension, R.string.faq_plugin_extra_title, R.string.faq_plugin_extra_body)
            )
        ),
        FaqGroup(
            R.string.faq_group_data,
            listOf(
                FaqItem("F29", Icons.Outlined.ShoppingCart, R.string.faq_after_trial_title, R.string.faq_after_trial_body),
                FaqItem("F30", Icons.Outlined.PhoneAndroid, R.string.faq_other_device_title, R.string.faq_other_device_body),
                FaqItem(
                    "F41",
                    Icons.Outlined.Laptop,
                    R.string.faq_desktop_title,
                    R.string.faq_desktop_body,
                    FaqAction.SEND_DESKTOP_LINK
                ),
                FaqItem("F31", Icons.Outlined.Archive, R.string.faq_backup_title, R.string.faq_backup_body),
                FaqItem("F32", Icons.Outlined.AccountCircle, R.string.faq_accounts_title, R.string.faq_accounts_body),
                FaqItem("F33", Icons.Outlined.Keyboard, R.string.faq_keys_title, R.string.faq_keys_body),
                FaqItem("F39", Icons.Outlined.Devices, R.string.faq_device_role_title, R.string.faq_device_role_body),
                FaqItem("F35", Icons.Outlined.Shield, R.string.faq_data_title, R.string.faq_data_body),
                FaqItem("F36", Icons.Outlined.MailOutline, R.string.faq_contact_title, R.string.faq_contact_body)
            )
        )
    )

    /** Questions hidden when there is no library account. */
    val NEEDS_LIBRARY_ACCOUNT: Set<String> =
        setOf("F2", "F4", "F6", "F37", "F38", "F17", "F18", "F19", "F40", "F32")

    /**
     * Must equal the number string of the own-key question in groups (currently "F43"). If the two
     * drift apart, that question is no longer hidden when no own key is offered.
     */
    private const val OWN_KEY = "F43"

    /** The own-key question is shown only where an own key is offered. */
    fun isShown(
        item: FaqItem,
        ownKeyOffered: Boolean,
        libraryAccount: Boolean = BradaniaEdition.current.hasLibraryAccount
    ): Boolean {
        // The own-key check comes first and does not depend on the account. For example, F43 with
        // ownKeyOffered = false returns false even when libraryAccount is true. F43 is not in
        // NEEDS_LIBRARY_ACCOUNT, so with ownKeyOffered = true it shows whether or not there is an
        // account.
        if (item.number == OWN_KEY && !ownKeyOffered) return false
        // Only applies when there is no library account. For example, with libraryAccount = false,
        // F2 is in the set and is hidden, while F1 is not in the set and falls through to true.
        // With libraryAccount = true this line never hides anything.
        if (!libraryAccount && item.number in NEEDS_LIBRARY_ACCOUNT) return false
        // Reached when neither rule matched, so every question outside the two rules is shown.
        // This holds for a number that appears in neither OWN_KEY nor the set.
        return true
    }

    /**
     * Builds new groups with copy, so the shared groups list is never changed, and each group
     * keeps its title resource. Groups are mapped one to one and never dropped, so the result
     * always has the same number of groups as groups, even if a filter left one empty. For
     * example, without an account the first group keeps F1, F3 and F5, while F2, F4, F6, F37 and
     * F38 are removed. The default for libraryAccount is evaluated at each call, so a change to
     * BradaniaEdition.current shows on the next call. Passing libraryAccount explicitly overrides
     * it.
     */
    fun groupsShown(ownKeyOffered: Boolean, libraryAccount: Boolean = BradaniaEdition.current.hasLibraryAccount): List<FaqGroup> =
        groups.map { group -> group.copy(items = group.items.filter { isShown(it, ownKeyOffered, libraryAccount) }) }
}
