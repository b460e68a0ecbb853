package com.bradania.zotero.help

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.RotateLeft
import androidx.compose.material.icons.automirrored.outlined.RotateRight
import androidx.compose.material.icons.automirrored.outlined.Toc
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.BorderColor
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.CollectionsBookmark
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DesignServices
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.FastForward
import androidx.compose.material.icons.outlined.FastRewind
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.FolderOff
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.FormatUnderlined
import androidx.compose.material.icons.outlined.Gesture
import androidx.compose.material.icons.outlined.HighlightAlt
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material.icons.outlined.NoteAdd
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.RestoreFromTrash
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material.icons.outlined.StickyNote2
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.TextDecrease
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.TextIncrease
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material.icons.outlined.ViewSidebar
import androidx.compose.material.icons.outlined.Visibility

import com.bradania.zotero.R
import com.bradania.zotero.edition.BradaniaEdition

/**
 * Legende der Symbole in Bradania, nach Bereichen gruppiert.
 */
object IconLegend {

    /**
     * Zeilen, die nur mit Bibliothekskonto gelten; ohne Konto blendet
     * [groupsShown] sie aus.
     */
    val NEEDS_LIBRARY_ACCOUNT = setOf(
        R.string.settings_account,
        R.string.reader_sync,
        R.string.library_badge_offline,
        R.string.library_selection_download,
        R.string.library_collection_add_to,
        R.string.library_collection_remove,
        R.string.library_remove_local_pdf,
        R.string.library_selection_trash,
        R.string.library_trash_restore,
    )

    /** Alle Gruppen der Legende, mit allen Zeilen. */
    val groups = listOf(

        LegendGroup(
            title = R.string.legend_group_home,
            rows = listOf(
                LegendRow(Icons.Outlined.CollectionsBookmark, R.string.home_library_title),
                LegendRow(Icons.Outlined.FolderOpen, R.string.home_open_pdf_title),
                LegendRow(Icons.Outlined.Settings, R.string.settings_title),
                LegendRow(Icons.Outlined.Description, R.string.home_sample_title),
            ),
        ),

        LegendGroup(
            title = R.string.legend_group_library,
            rows = listOf(
                LegendRow(Icons.Outlined.ViewSidebar, R.string.library_sidebar_toggle),
                LegendRow(Icons.Outlined.Layers, R.string.library_resume),
                LegendRow(Icons.Outlined.ManageSearch, R.string.xsearch_title),
                LegendRow(Icons.Outlined.SwapVert, R.string.library_sort),
                LegendRow(Icons.Outlined.MoreVert, R.string.legend_library_more),

                LegendRow(Icons.Filled.Star, R.string.library_star_toggle),
                LegendRow(Icons.Outlined.Description, R.string.legend_paper_row),
                LegendRow(Icons.Outlined.CheckCircle, R.string.library_badge_offline),

                LegendRow(Icons.Outlined.RemoveCircleOutline, R.string.library_deselect_all),
                LegendRow(Icons.Outlined.FileDownload, R.string.library_selection_download),
                LegendRow(Icons.Outlined.CreateNewFolder, R.string.library_collection_add_to),
                LegendRow(Icons.Outlined.FolderOff, R.string.library_collection_remove),
                LegendRow(Icons.Outlined.CloudOff, R.string.library_remove_local_pdf),
                LegendRow(Icons.Outlined.Delete, R.string.library_selection_trash),

                LegendRow(Icons.Outlined.RestoreFromTrash, R.string.library_trash_restore),

                LegendRow(Icons.Outlined.AccountCircle, R.string.settings_account),
            ),
        ),

        LegendGroup(
            title = R.string.legend_group_reader,
            rows = listOf(
                LegendRow(Icons.Outlined.ViewSidebar, R.string.reader_sidebar_toggle),
                LegendRow(Icons.AutoMirrored.Outlined.Undo, R.string.reader_undo),
                LegendRow(Icons.AutoMirrored.Outlined.Redo, R.string.reader_redo),
                LegendRow(Icons.Outlined.Layers, R.string.reader_shelf),
                LegendRow(Icons.Outlined.PhotoLibrary, R.string.figure_slot_toggle),
                LegendRow(Icons.Outlined.Lightbulb, R.string.themes_toolbar_a11y),
                LegendRow(Icons.Outlined.VerticalSplit, R.string.reader_dual_pane),
                LegendRow(Icons.Outlined.Share, R.string.reader_export),
                LegendRow(Icons.Outlined.FileOpen, R.string.reader_import_archive),
                LegendRow(Icons.Outlined.BookmarkBorder, R.string.reader_bookmark),
                LegendRow(Icons.Outlined.Search, R.string.reader_find),
                LegendRow(Icons.Outlined.Sync, R.string.reader_sync),
                LegendRow(Icons.Outlined.MoreVert, R.string.legend_reader_more),
            ),
        ),

        LegendGroup(
            title = R.string.legend_group_rail,
            rows = listOf(
                LegendRow(Icons.Outlined.BorderColor, R.string.reader_highlight),
                LegendRow(Icons.Outlined.StickyNote2, R.string.reader_sticky),
                LegendRow(Icons.Outlined.Palette, R.string.reader_tool_color),
                LegendRow(Icons.Outlined.FormatUnderlined, R.string.reader_underline),
                LegendRow(Icons.Outlined.HighlightAlt, R.string.reader_area_highlight),
                LegendRow(Icons.Outlined.Draw, R.string.reader_pen),
                LegendRow(Icons.Outlined.Gesture, R.string.reader_hl_pen_on),
                LegendRow(Icons.Outlined.AddPhotoAlternate, R.string.reader_image_annotation),
                LegendRow(Icons.Outlined.TextFields, R.string.reader_free_text),

                LegendRow(Icons.AutoMirrored.Outlined.RotateLeft, R.string.reader_rotate_ccw),
                LegendRow(Icons.AutoMirrored.Outlined.RotateRight, R.string.reader_rotate_cw),
                LegendRow(Icons.Outlined.RestartAlt, R.string.reader_rotate_reset),

                LegendRow(Icons.AutoMirrored.Outlined.FormatListBulleted, R.string.sidebar_annotations),
                LegendRow(Icons.Outlined.Cancel, R.string.annotations_filter_clear),
                LegendRow(Icons.AutoMirrored.Outlined.Toc, R.string.sidebar_outline),
                LegendRow(Icons.Outlined.Image, R.string.sidebar_figures),

                LegendRow(Icons.Outlined.MoreHoriz, R.string.reader_toolbar_customize),
                LegendRow(Icons.Outlined.DesignServices, R.string.legend_rail_toggle),
                LegendRow(Icons.Outlined.Visibility, R.string.reader_hide_annotations),

                LegendRow(Icons.AutoMirrored.Outlined.MenuBook, R.string.legend_reading_disc),
            ),
        ),

        LegendGroup(
            title = R.string.legend_group_reading,
            rows = listOf(
                LegendRow(Icons.AutoMirrored.Outlined.ArrowBack, R.string.reading_back),
                LegendRow(Icons.Outlined.VerticalSplit, R.string.reading_split),
                LegendRow(Icons.Outlined.BookmarkBorder, R.string.reading_bookmark),
                LegendRow(Icons.Outlined.Gesture, R.string.reading_pen),
                LegendRow(Icons.Outlined.CleaningServices, R.string.reading_eraser),
                LegendRow(Icons.Outlined.TextDecrease, R.string.reading_text_smaller),
                LegendRow(Icons.Outlined.TextIncrease, R.string.reading_text_larger),
                LegendRow(Icons.Outlined.MoreVert, R.string.reading_more),
                LegendRow(Icons.Outlined.RecordVoiceOver, R.string.read_aloud_start),
                LegendRow(Icons.Outlined.SkipPrevious, R.string.read_aloud_previous_paragraph),
                LegendRow(Icons.Outlined.FastRewind, R.string.read_aloud_previous_sentence),
                LegendRow(Icons.Outlined.Pause, R.string.read_aloud_pause),
                LegendRow(Icons.Outlined.FastForward, R.string.read_aloud_next_sentence),
                LegendRow(Icons.Outlined.SkipNext, R.string.read_aloud_next_paragraph),
                LegendRow(Icons.Outlined.PushPin, R.string.reading_pin_figure),
                LegendRow(Icons.AutoMirrored.Outlined.MenuBook, R.string.legend_reading_disc_exit),
            ),
        ),

        LegendGroup(
            title = R.string.legend_group_themes,
            rows = listOf(
                LegendRow(Icons.Outlined.Lightbulb, R.string.legend_themes_switch),
                LegendRow(Icons.Outlined.MoveToInbox, R.string.legend_themes_target),
                LegendRow(Icons.Outlined.OpenInNew, R.string.legend_themes_source),
                LegendRow(Icons.Outlined.ViewSidebar, R.string.themes_column_show),
                LegendRow(Icons.Outlined.Lock, R.string.legend_themes_locked),
                LegendRow(Icons.Outlined.NoteAdd, R.string.manuscript_open_beside),
                LegendRow(Icons.Outlined.Description, R.string.legend_themes_manuscript),

                LegendRow(Icons.Outlined.MoreVert, R.string.legend_column_more),
                LegendRow(Icons.Outlined.MoreHoriz, R.string.legend_bar_more),
            ),
        ),
    )

    /**
     * Was die Liste zeigt: ohne Bibliothekskonto fehlen die Zeilen aus
     * [NEEDS_LIBRARY_ACCOUNT].
     */
    fun groupsShown(
        libraryAccount: Boolean = BradaniaEdition.current.hasLibraryAccount,
    ): List<LegendGroup> =
        if (libraryAccount) groups
        else groups.map { it.copy(rows = it.rows.filterNot { r -> r.label in NEEDS_LIBRARY_ACCOUNT }) }
}
