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
     * The LazyItemScope receiver means this can only be called inside a lazy list item block. It
     * uses bodyMedium with even 16.dp padding.
     */
    internal val `lambda$697651942`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.themes_outline_empty_note),
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * Smaller italic note, with 4.dp above and 12.dp below, so it leaves less space above than
     * below.
     */
    internal val `lambda$527039555`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.themes_outline_empty),
            modifier = Modifier.padding(start = 16.dp, top = 4.dp, bottom = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontStyle = FontStyle.Italic,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * This icon has no text beside it, so it carries its own description. It matches the MoreVert
     * icon further down, also at 18.dp.
     */
    internal val `lambda$-215418420`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.MoreVert,
            contentDescription = stringResource(R.string.library_more),
            modifier = Modifier.size(18.dp),
        )
    }

    internal val `lambda$-1751643709`: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_outline_rename_heading))
    }

    /**
     * Icons that sit beside a Text label pass a null contentDescription, so screen readers
     * announce the label once, not twice.
     */
    internal val `lambda$-1156713440`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Edit, contentDescription = null)
    }

    internal val `lambda$-181788088`: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_outline_move_section_up))
    }

    internal val `lambda$752385125`: @Composable () -> Unit = {
        Icon(Icons.Outlined.KeyboardArrowUp, contentDescription = null)
    }

    internal val `lambda$1141038385`: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_outline_move_section_down))
    }

    internal val `lambda$1233331214`: @Composable () -> Unit = {
        Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null)
    }

    /**
     * The "+ " prefix is added in code, so the string resource holds only the words and
     * translations never carry the sign.
     */
    internal val `lambda$373859308`: @Composable () -> Unit = {
        Text("+ " + stringResource(R.string.themes_outline_add_heading))
    }

    internal val `lambda$-524949452`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.MoreVert,
            contentDescription = stringResource(R.string.library_more),
            modifier = Modifier.size(18.dp),
        )
    }

    internal val `lambda$-252209608`: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_outline_open_source))
    }

    internal val `lambda$826033403`: @Composable () -> Unit = {
        Icon(Icons.Outlined.OpenInNew, contentDescription = null)
    }

    internal val `lambda$-1466151203`: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_outline_copy))
    }

    internal val `lambda$-1295710880`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ContentCopy, contentDescription = null)
    }

    internal val `lambda$-562846033`: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_outline_edit))
    }

    internal val `lambda$541569202`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Edit, contentDescription = null)
    }

    internal val `lambda$2071299924`: @Composable () -> Unit = {
        Icon(Icons.Outlined.MoveToInbox, contentDescription = null)
    }

    /**
     * The error colour here and on the delete icon below should change together, so the
     * destructive entry keeps one colour.
     */
    internal val `lambda$1609172838`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.themes_outline_delete),
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val `lambda$2095291561`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Delete,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Cancel label for a Row-scoped slot. Its text is the same as the last lambda in this object.
     */
    internal val `lambda$-787029097`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.themes_outline_cancel))
    }

    internal val `lambda$-1970281152`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.themes_outline_save))
    }

    /**
     * Same label as the menu entry above, but with a RowScope receiver so it fits a Row-scoped
     * content slot such as a button. The two lambdas cannot be swapped for each other.
     */
    internal val `lambda$1684242129`: @Composable RowScope.() -> Unit = {
        Text("+ " + stringResource(R.string.themes_outline_add_heading))
    }

    internal val `lambda$33959737`: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_outline_add_heading_other))
    }

    internal val `lambda$1122910557`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.themes_outline_cancel))
    }

    /** The section header: its edit button and the heading menu (add, rename). */
    internal val `lambda$_1918000101`: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Edit, stringResource(R.string.companion_edit))
    }

    internal val `lambda$_1918000106`: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.themes_add_heading_here))
    }

    internal val `lambda$_1918000107`: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Title, null)
    }

    internal val `lambda$_1918000108`: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.companion_edit))
    }

    /** A block card's menu button and its entries (open, copy quote, edit text, delete). */
    internal val `lambda$_1918000109`: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.MoreVert, contentDescription = null)
    }

    internal val `lambda$_1918000110`: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.themes_open))
    }

    internal val `lambda$_1918000111`: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.themes_copy_quote))
    }

    internal val `lambda$_1918000112`: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.themes_edit_text))
    }

    internal val `lambda$_1918000113`: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.themes_delete))
    }

    /** The block editor's Cancel and Save. */
    internal val `lambda$_1918000114`: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.rz_cancel_action))
    }

    internal val `lambda$_1918000115`: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.rz_save_action))
    }

    /** The add-heading button and its "other" entry. */
    internal val `lambda$_1918000116`: @Composable RowScope.() -> Unit = @Composable {
        Text("+")
    }

    internal val `lambda$_1918000117`: @Composable () -> Unit = @Composable {
        Text("Other heading level")
    }

    /** Cancel of the text dialog, and of the note theme dialogs. */
    internal val `lambda$_1918000118`: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    internal val `lambda$_1918000119`: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.note_theme_dialog_cancel))
    }
}
