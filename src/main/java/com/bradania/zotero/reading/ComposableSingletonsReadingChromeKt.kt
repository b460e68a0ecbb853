/*
 * Holds the fixed icons and labels for the reading screen's bars, menus, buttons and dialogs as
 * top-level composable lambdas. Each val is created once, when the file's class is initialised, so
 * callers pass the same lambda instance on every recomposition instead of building a new one each
 * time. The labels are read with stringResource inside each lambda, so caching the lambda does not
 * freeze the text: it is resolved again against the current configuration whenever it composes.
 * The plain () -> Unit values fit Material3 icon, text and title slots. The RowScope ones match
 * the content slot of Material3 buttons, which lay their children out in a row.
 */
package com.bradania.zotero.reading

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.material.icons.outlined.Gesture
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.TextDecrease
import androidx.compose.material.icons.outlined.TextIncrease
import androidx.compose.material.icons.outlined.Toc
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R
import com.bradania.zotero.reader.copyWithCitationIcon

/**
 * Cached composable lambdas used by the reading chrome: icons and labels for its bars, menus,
 * buttons and dialogs.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.reading_back))
}

/**
 * Icon-only values like this one pass a localized content description, because the lambda draws no
 * text that accessibility services could read instead.
 */
internal val outlineIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Toc, stringResource(R.string.sidebar_outline))
}

internal val bookmarksListText: @Composable () -> Unit = {
    Text(stringResource(R.string.reading_bookmarks_list))
}

/**
 * The AutoMirrored icons flip horizontally in right-to-left layouts, so the undo and redo arrows
 * point the right way for the reading direction.
 */
internal val undoIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.Undo, stringResource(R.string.reader_undo))
}

internal val redoIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.Redo, stringResource(R.string.reader_redo))
}

/**
 * Text-size step icons reuse the same reading_text_smaller and reading_text_larger descriptions as
 * textSizeSmallerIcon and textSizeLargerIcon further down.
 */
internal val textSmallerIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.TextDecrease, stringResource(R.string.reading_text_smaller))
}

internal val textLargerIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.TextIncrease, stringResource(R.string.reading_text_larger))
}

internal val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.MoreVert, stringResource(R.string.reading_more))
}

/**
 * Menu labels come in text and icon pairs. The icon half passes a null content description, so
 * accessibility services skip it and announce only the text half.
 */
internal val outlineMenuText: @Composable () -> Unit = {
    Text(stringResource(R.string.sidebar_outline))
}

internal val outlineMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Toc, contentDescription = null)
}

internal val splitMenuText: @Composable () -> Unit = {
    Text(stringResource(R.string.reading_split))
}

internal val splitMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.VerticalSplit, contentDescription = null)
}

internal val swapSidesMenuText: @Composable () -> Unit = {
    Text(stringResource(R.string.reader_reorder_swap_sides))
}

internal val swapSidesMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.SwapHoriz, contentDescription = null)
}

internal val undoMenuText: @Composable () -> Unit = {
    Text(stringResource(R.string.reader_undo))
}

internal val undoMenuIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.Undo, contentDescription = null)
}

internal val redoMenuText: @Composable () -> Unit = {
    Text(stringResource(R.string.reader_redo))
}

internal val redoMenuIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.Redo, contentDescription = null)
}

/**
 * Like the other menu icons this one is decorative with a null description, so any spoken label
 * has to come from text the caller places beside it.
 */
internal val gestureMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Gesture, contentDescription = null)
}

internal val sendThemesMenuText: @Composable () -> Unit = {
    Text(stringResource(R.string.themes_send))
}

internal val sendThemesMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Lightbulb, contentDescription = null)
}

/**
 * Text-only entry: no icon lambda goes with it in this file.
 */
internal val noThemesMenuText: @Composable () -> Unit = {
    Text(stringResource(R.string.themes_none))
}

internal val translationRedoMenuText: @Composable () -> Unit = {
    Text(stringResource(R.string.reading_translation_redo))
}

internal val translationSettingsMenuText: @Composable () -> Unit = {
    Text(stringResource(R.string.reading_translation_settings_open))
}

internal val bookmarksMenuText: @Composable () -> Unit = {
    Text(stringResource(R.string.reading_bookmarks_list))
}

internal val bookmarksMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Bookmark, contentDescription = null)
}

internal val reportLayoutIssueMenuText: @Composable () -> Unit = {
    Text(stringResource(R.string.reading_report_layout_issue))
}

internal val reportLayoutIssueMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.ReportProblem, contentDescription = null)
}

/**
 * The reading_text_size description names the control as a whole, while the smaller and larger
 * icons that follow describe each step.
 */
internal val textSizeIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.FormatSize, stringResource(R.string.reading_text_size))
}

internal val textSizeSmallerIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.TextDecrease, stringResource(R.string.reading_text_smaller))
}

internal val textSizeLargerIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.TextIncrease, stringResource(R.string.reading_text_larger))
}

internal val findHintText: @Composable () -> Unit = {
    Text(stringResource(R.string.reader_find_hint))
}

/**
 * Find navigation uses the up arrow for the previous match and the down arrow for the next, each
 * with its own description because they are icon-only.
 */
internal val findPreviousIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.KeyboardArrowUp, stringResource(R.string.reader_find_prev))
}

internal val findNextIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.KeyboardArrowDown, stringResource(R.string.reader_find_next))
}

internal val findCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, stringResource(R.string.reader_find_close))
}

/**
 * The tint is read from MaterialTheme when the lambda composes, so the error colour follows
 * whichever colour scheme is active at the call site.
 */
internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Delete,
        stringResource(R.string.reader_delete),
        tint = MaterialTheme.colorScheme.error,
    )
}

internal val cancelIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, stringResource(R.string.reader_cancel))
}

/**
 * maxLines = 1 keeps this label on a single line, so a long translation is cut off instead of
 * wrapping and growing the button.
 */
internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reader_cancel), maxLines = 1)
}

/**
 * Icon-and-label button contents share one layout: an 18 dp icon with a null description, then the
 * label pushed 6 dp to the right. The text carries the accessible name for the whole button.
 */
internal val noteButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Outlined.Edit,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Text(
        stringResource(R.string.reader_note),
        modifier = Modifier.padding(start = 6.dp),
    )
}

internal val copyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Outlined.ContentCopy,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Text(
        stringResource(R.string.reader_copy),
        modifier = Modifier.padding(start = 6.dp),
    )
}

internal val copyWithPageButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Outlined.FormatQuote,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Text(
        stringResource(R.string.cite_copy_with_page),
        modifier = Modifier.padding(start = 6.dp),
    )
}

/**
 * Unlike the other buttons, this icon is not a Material icon but the copyWithCitationIcon
 * ImageVector from the reader package, passed through the named imageVector parameter.
 */
internal val copyWithCitationButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = copyWithCitationIcon,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Text(
        stringResource(R.string.cite_copy_with_citation),
        modifier = Modifier.padding(start = 6.dp),
    )
}

internal val sendThemesButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Outlined.Lightbulb,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Text(
        stringResource(R.string.themes_send),
        modifier = Modifier.padding(start = 6.dp),
    )
}

/**
 * Both the icon tint and the label colour use the theme's error colour, so the whole destructive
 * action reads as one warning-coloured unit.
 */
internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Outlined.Delete,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error,
    )
    Text(
        stringResource(R.string.reader_delete),
        modifier = Modifier.padding(start = 6.dp),
        color = MaterialTheme.colorScheme.error,
    )
}

/**
 * Same cancel label as cancelButtonContent but with no maxLines limit, so here a long translation
 * can wrap onto several lines.
 */
internal val cancelTextButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reader_cancel))
}

internal val layoutIssueTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.reading_layout_issue_title))
}

/**
 * Both strings are resolved on each composition and joined with "\n\n", which leaves one blank
 * line between the message and the fingerprint text inside a single Text.
 */
internal val layoutIssueMessage: @Composable () -> Unit = {
    Text(
        stringResource(R.string.reading_layout_issue_message) +
            "\n\n" +
            stringResource(R.string.reading_layout_issue_fingerprint),
    )
}

internal val layoutIssueSendButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reading_layout_issue_send))
}

internal val layoutIssueCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reader_cancel))
}

internal val outlineTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.sidebar_outline))
}

internal val exitButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reader_exit))
}

internal val bookmarksTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.reading_bookmarks_list))
}

/**
 * Draws the close glyph at 14 dp with no content description, so on its own it is silent to
 * accessibility services and is smaller than the default icon size.
 */
internal val smallCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, contentDescription = null, modifier = Modifier.size(14.dp))
}

internal val exitTextButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reader_exit))
}

/**
 * Shows the close glyph but announces it with the reading_back label. Screen-reader users
 * therefore hear "back" while sighted users see a cross.
 */
internal val closeBackIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, stringResource(R.string.reading_back))
}
