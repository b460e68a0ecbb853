/*
 * Holds the reader and sticky-note panel UI pieces, each as a fixed composable lambda stored in a
 * val of one object, so every use passes the same lambda instance. Each lambda calls
 * stringResource when it is composed, so its text follows the current configuration. Values typed
 * RowScope.() -> Unit fit slots whose content is laid out in a row, such as a Material3 button's
 * content. Plain () -> Unit values fit icon, title and text slots. The reader_* and sticky_*
 * groups draw on separate string resources and on differing icon variants.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.AutoFixNormal
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R
import com.bradania.zotero.ink.inkEraserIcon

@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$StickyNotePanelKt` {
    /**
     * The RowScope receiver lets this be passed directly as button content, where the body runs
     * inside a row.
     */
    internal val readerCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reader_cancel))
    }

    /**
     * The SemiBold weight is the only thing that sets this apart from the plain cancel label.
     */
    internal val readerSaveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reader_save), fontWeight = FontWeight.SemiBold)
    }

    /**
     * The error tint is read from MaterialTheme when the lambda is composed, so it tracks theme
     * changes. readerDeleteLabel uses the same colour.
     */
    internal val readerDeleteIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, stringResource(R.string.reader_delete), Modifier.size(20.dp), MaterialTheme.colorScheme.error)
    }

    internal val readerEditLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reader_edit))
    }

    internal val commonCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, stringResource(R.string.common_close))
    }

    internal val readerStickyHintText: @Composable () -> Unit = {
        Text(stringResource(R.string.reader_sticky_hint))
    }

    internal val stickyDeleteConfirmText: @Composable () -> Unit = {
        Text(stringResource(R.string.sticky_delete_confirm))
    }

    internal val readerDeleteLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reader_delete), color = MaterialTheme.colorScheme.error)
    }

    /**
     * Its content matches readerCancelLabel, but it is a separate instance, so editing one leaves
     * the other as it is.
     */
    internal val spareReaderCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reader_cancel))
    }

    /**
     * Its 20.dp size matches the eraser, undo and redo icons that follow, so the reader tool row
     * stays uniform.
     */
    internal val readerPenIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Draw, stringResource(R.string.reader_pen), Modifier.size(20.dp))
    }

    /**
     * inkEraserIcon comes from com.bradania.zotero.ink rather than Icons, but is sized to match its
     * neighbours.
     */
    internal val readerEraserIcon: @Composable () -> Unit = {
        Icon(inkEraserIcon, stringResource(R.string.reader_eraser), Modifier.size(20.dp))
    }

    internal val readerUndoIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.Undo, stringResource(R.string.reader_undo), Modifier.size(20.dp))
    }

    internal val readerRedoIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.Redo, stringResource(R.string.reader_redo), Modifier.size(20.dp))
    }

    /** The sticky panel's titlebar buttons (cancel, save, delete, edit, close), at 20.dp like the pen. */
    internal val stickyCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.sticky_cancel))
    }

    internal val stickySaveLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.sticky_save))
    }

    /**
     * Unlike readerDeleteIcon, this passes no tint, so Icon's default content colour applies
     * rather than the error colour.
     */
    internal val stickyDeleteIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = stringResource(R.string.sticky_delete),
            modifier = Modifier.size(20.dp),
        )
    }

    internal val stickyEditLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.sticky_edit))
    }

    /**
     * This uses the filled Close glyph at 20.dp. commonCloseIcon uses the outlined glyph with no
     * size modifier.
     */
    internal val stickyCloseIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(R.string.sticky_close),
            modifier = Modifier.size(20.dp),
        )
    }

    internal val stickyPlaceholderText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.sticky_placeholder))
    }

    /** The delete confirmation's button and title. */
    internal val stickyDeleteLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.sticky_delete))
    }

    internal val stickyDeleteTitleText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.sticky_delete_title))
    }

    /** The handwriting tools: pen, eraser, undo and redo. */
    internal val stickyPenIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Edit, contentDescription = stringResource(R.string.sticky_pen))
    }

    internal val stickyEraserIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.AutoFixNormal, contentDescription = stringResource(R.string.sticky_eraser))
    }

    /**
     * The AutoMirrored icons flip horizontally in right-to-left layouts. Here the filled variants
     * are used, while the reader undo and redo use the outlined ones.
     */
    internal val stickyUndoIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = stringResource(R.string.sticky_undo))
    }

    internal val stickyRedoIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Filled.Redo, contentDescription = stringResource(R.string.sticky_redo))
    }
}
