/*
 * Holds ready-made Compose content lambdas for the theme outline screen: empty-list notes,
 * overflow-menu labels and icons, and button labels. Each value is a property of a Kotlin object,
 * so each lambda is created once when the object is first used, and callers can pass the same
 * instance on every recomposition. Labels read string resources through stringResource when they
 * are composed, so their text follows the current configuration. The receiver type of each lambda
 * decides where it fits: LazyItemScope for list items, RowScope for button content, and none for
 * menu text and icon slots.
 */
package com.bradania.zotero.themes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Title
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R

/**
 * Stateless composable lambdas shared by the theme outline view
 * (empty-state notes, menu entries, icons and dialog buttons).
 */
internal object `ComposableSingletons$ThemeOutlineViewKt` {
    /**
     * The LazyItemScope receiver lets this lambda be passed as the content of a lazy list item. It
     * pads 16dp on every side and uses the muted onSurfaceVariant colour, so it reads as secondary
     * text.
     */
    internal val themesOutlineEmptyNoteItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.themes_outline_empty_note),
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * Padding is set only at the start, top and bottom, so the end edge has none. Italic bodySmall
     * makes this line lighter than the empty note above.
     */
    internal val themesOutlineEmptyItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.themes_outline_empty),
            modifier = Modifier.padding(start = 16.dp, top = 4.dp, bottom = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontStyle = FontStyle.Italic,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * A content description is given here, so accessibility services announce this overflow
     * button. The 18dp size is smaller than Icon's default of 24dp.
     */
    internal val libraryMoreIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.MoreVert,
            contentDescription = stringResource(R.string.library_more),
            modifier = Modifier.size(18.dp),
        )
    }

    internal val themesOutlineRenameHeadingText: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_outline_rename_heading))
    }

    /**
     * With a null content description the icon is treated as decorative and is not announced on
     * its own.
     */
    internal val headingEditIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Edit, contentDescription = null)
    }

    internal val themesOutlineMoveSectionUpText: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_outline_move_section_up))
    }

    internal val keyboardArrowUpIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.KeyboardArrowUp, contentDescription = null)
    }

    internal val themesOutlineMoveSectionDownText: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_outline_move_section_down))
    }

    internal val keyboardArrowDownIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null)
    }

    /**
     * The "+ " prefix is joined in code before the localized text, so the plus sign comes first in
     * every language. The lambda has no receiver, so it fits a plain text slot.
     */
    internal val themesOutlineAddHeadingText: @Composable () -> Unit = {
        Text("+ " + stringResource(R.string.themes_outline_add_heading))
    }

    /**
     * Draws the same icon, description and 18dp size as libraryMoreIcon.
     */
    internal val spareLibraryMoreIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.MoreVert,
            contentDescription = stringResource(R.string.library_more),
            modifier = Modifier.size(18.dp),
        )
    }

    internal val themesOutlineOpenSourceText: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_outline_open_source))
    }

    internal val openInNewIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.OpenInNew, contentDescription = null)
    }

    internal val themesOutlineCopyText: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_outline_copy))
    }

    internal val contentCopyIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.ContentCopy, contentDescription = null)
    }

    internal val themesOutlineEditText: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_outline_edit))
    }

    internal val entryEditIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Edit, contentDescription = null)
    }

    internal val moveToInboxIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.MoveToInbox, contentDescription = null)
    }

    /**
     * Uses the theme's error colour, the same colour deleteIcon applies as its tint, so the text
     * and icon of a delete entry match.
     */
    internal val themesOutlineDeleteText: @Composable () -> Unit = {
        Text(
            stringResource(R.string.themes_outline_delete),
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Delete,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material buttons, which lay out their
     * content in a row.
     */
    internal val themesOutlineCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.themes_outline_cancel))
    }

    internal val themesOutlineSaveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.themes_outline_save))
    }

    /**
     * Gives the same text as themesOutlineAddHeadingText, but with a RowScope receiver, so it fits
     * a button instead of a plain slot.
     */
    internal val themesOutlineAddHeadingLabel: @Composable RowScope.() -> Unit = {
        Text("+ " + stringResource(R.string.themes_outline_add_heading))
    }

    internal val themesOutlineAddHeadingOtherText: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_outline_add_heading_other))
    }

    internal val spareThemesOutlineCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.themes_outline_cancel))
    }

    /** The section header: its edit button and the heading menu (add, rename). */
    internal val companionEditIcon: @Composable () -> Unit = @Composable {
        // The second positional argument is the content description, so this edit icon is
        // announced using the companion_edit string, unlike the other edit icons, which pass null.
        Icon(Icons.Outlined.Edit, stringResource(R.string.companion_edit))
    }

    internal val themesAddHeadingHereText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.themes_add_heading_here))
    }

    internal val titleIcon: @Composable () -> Unit = @Composable {
        // The positional null is the content description, so this icon is not announced.
        Icon(Icons.Outlined.Title, null)
    }

    internal val companionEditText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.companion_edit))
    }

    /** A block card's menu button and its entries (open, copy quote, edit text, delete). */
    internal val moreVertIcon: @Composable () -> Unit = @Composable {
        // Icons.Default refers to the filled icon set, so this draws the filled MoreVert at the
        // default size, not the outlined one used by libraryMoreIcon.
        Icon(Icons.Default.MoreVert, contentDescription = null)
    }

    internal val themesOpenText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.themes_open))
    }

    internal val themesCopyQuoteText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.themes_copy_quote))
    }

    internal val themesEditTextText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.themes_edit_text))
    }

    internal val themesDeleteText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.themes_delete))
    }

    /** The block editor's Cancel and Save. */
    internal val rzCancelActionLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.rz_cancel_action))
    }

    internal val rzSaveActionLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.rz_save_action))
    }

    /** The add-heading button and its "other" entry. */
    internal val plusLabel: @Composable RowScope.() -> Unit = @Composable {
        // A literal "+", so it is not looked up from resources and is the same in every locale.
        Text("+")
    }

    internal val otherHeadingLevelText: @Composable () -> Unit = @Composable {
        // A fixed English string, not a resource, so it does not change with the locale.
        Text("Other heading level")
    }

    /** Cancel of the text dialog, and of the note theme dialogs. */
    internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        // A literal, so it shows the same word in every locale, unlike noteThemeDialogCancelLabel
        // below, which reads its text from resources.
        Text("Cancel")
    }

    internal val noteThemeDialogCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.note_theme_dialog_cancel))
    }
}
