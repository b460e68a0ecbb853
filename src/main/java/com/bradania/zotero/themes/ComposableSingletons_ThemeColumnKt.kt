/*
 * Holds composable icon and label lambdas as fields of one object, so the theme column can pass
 * the same lambda instances as slot content instead of building new ones on each use. Labels typed
 * as RowScope extensions fit button content slots, and the plain ones fit menu item or text slots.
 * Each field is a var, so code in the module can replace a lambda and later reads of that field
 * get the new one.
 */
package com.bradania.zotero.themes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.ViewSidebar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.bradania.zotero.R

/**
 * Shared composable lambdas (icons and labels) used by the theme column UI.
 */
internal object ComposableSingletons_ThemeColumnKt {
    /**
     * The description comes from a string resource, so screen readers announce localized text for
     * this icon.
     */
    var `lambda_showSidebarIcon`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ViewSidebar, contentDescription = stringResource(R.string.themes_column_show))
    }
    var `lambda_closeIcon`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.common_close))
    }
    var `lambda_newButtonLabel`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.themes_menu_new))
    }
    /**
     * Uses the theme's error color, which sets this label apart from the plain cancel labels.
     */
    var `lambda_deleteLabel`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.themes_outline_delete), color = MaterialTheme.colorScheme.error)
    }
    var `lambda_cancelLabel`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.themes_outline_cancel))
    }
    var `lambda_exportZoteroNoteText`: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_export_zotero_note))
    }
    var `lambda_sendLabel`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.themes_zotero_send_action))
    }
    /**
     * Renders the same string as lambda_cancelLabel, but as a separate field; reassigning one
     * leaves the other unchanged.
     */
    var `lambda_cancelLabelSecond`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.themes_outline_cancel))
    }
    var `lambda_newMenuText`: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_menu_new))
    }
    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    var `lambda_lightbulbIcon`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Lightbulb, contentDescription = null)
    }
    /**
     * Unlike the null-described icons in this object, it carries its own localized description.
     */
    var `lambda_moreIcon`: @Composable () -> Unit = {
        Icon(Icons.Outlined.MoreVert, contentDescription = stringResource(R.string.library_more))
    }
    var `lambda_copyMarkdownText`: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_outline_copy_markdown))
    }
    var `lambda_contentCopyIcon`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ContentCopy, contentDescription = null)
    }
    var `lambda_exportMarkdownFileText`: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_export_markdown_file))
    }
    var `lambda_markdownFileIcon`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Description, contentDescription = null)
    }
    var `lambda_exportDocxText`: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_export_docx))
    }
    /**
     * Uses the same Description icon as lambda_markdownFileIcon, so the two entries differ only by
     * their text lambdas.
     */
    var `lambda_docxIcon`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Description, contentDescription = null)
    }
    /**
     * Shows the same string as lambda_exportZoteroNoteText, but as an independent field.
     */
    var `lambda_zoteroNoteText`: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_export_zotero_note))
    }
    /**
     * The auto-mirrored variant flips horizontally in right-to-left layouts.
     */
    var `lambda_noteAddIcon`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.NoteAdd, contentDescription = null)
    }
    var `lambda_sendEndText`: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_send_end))
    }
    var `lambda_renameText`: @Composable () -> Unit = {
        Text(stringResource(R.string.themes_rename))
    }
    /**
     * Pairs with lambda_renameText, which holds the label text for the same rename action.
     */
    var `lambda_renameIcon`: @Composable () -> Unit = {
        Icon(Icons.Outlined.DriveFileRenameOutline, contentDescription = null)
    }
}
