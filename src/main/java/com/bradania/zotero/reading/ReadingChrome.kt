/*
 * Builds the reading column's floating chrome in Compose: the top bar, its text-size menu, the
 * find bar, the selection bar and a shared menu-row helper. Each bar owns no reading state; it
 * reads the holders it is given (ReadingScaleState, ReadingInkController, ReadingSearchState) and
 * sends each tap back through a callback, so the caller decides what a tap means. Text-size steps
 * go through readingScaleSmaller and readingScaleLarger on the shared ReadingScaleState, while
 * typeface and line spacing are written straight to AppPrefs. Whether a dropdown is open is kept
 * in remembered state inside the composable that shows it.
 */
package com.bradania.zotero.reading

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Gesture
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.FloatingChrome
import kotlin.math.roundToInt

/**
 * The reading column's top bar: back to the PDF, the split, the bookmark of the part in view (a
 * long press lists them all), pen and eraser, the text size, read aloud and the [more] menu.
 * [wide] also shows the text-size steps on the bar itself.
 */
@Composable
internal fun ReadingTopBar(
    onBack: () -> Unit,
    wide: Boolean,
    split: Boolean?,
    onSplit: () -> Unit,
    bookmarked: Boolean,
    onBookmark: () -> Unit,
    onBookmarkList: () -> Unit,
    ink: ReadingInkController?,
    textScale: ReadingScaleState,
    readAloudActive: Boolean,
    onReadAloud: () -> Unit,
    more: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The status-bar inset is applied before the 8 dp margin, so the bar clears the system bar and
    // then keeps its own gap.
    FloatingChrome(modifier.statusBarsPadding().padding(8.dp)) {
        Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backIcon)
            // The weighted spacer takes all spare width, which keeps back alone at the start and
            // pushes every other action to the end of the row.
            Spacer(Modifier.weight(1f))
            // The split is offered only where the pane can hold it; null hides the button.
            if (split != null) {
                IconToggleButton(checked = split, onCheckedChange = { onSplit() }) {
                    Icon(Icons.Outlined.VerticalSplit, stringResource(R.string.reading_split))
                }
            }
            Box {
                // A tap bookmarks the part in view; a long press opens the list menu.
                val listMenu = remember { mutableStateOf(false) }
                // The pointerInput block is keyed on onBookmark, so a new callback restarts the
                // gesture handler instead of leaving it calling the old one. The handler also
                // receives listMenu, which is how a long press can open the menu below.
                Box(
                    Modifier.padding(12.dp).pointerInput(onBookmark, ReadingBookmarkTapHandler(listMenu, onBookmark)),
                ) {
                    Icon(
                        if (bookmarked) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder,
                        stringResource(R.string.reading_bookmark),
                        tint = if (bookmarked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    )
                }
                // Choosing the list item closes the menu before calling onBookmarkList, so the
                // menu is already gone when the list opens.
                DropdownMenu(expanded = listMenu.value, onDismissRequest = { listMenu.value = false }) {
                    DropdownMenuItem(text = bookmarksListText, onClick = { listMenu.value = false; onBookmarkList() })
                }
            }
            // Pen and eraser appear together and only when a controller exists and reports itself
            // available. Each button is checked by its own armed flag, and both route through
            // toggle with the matching tool.
            if (ink != null && ink.available) {
                IconToggleButton(checked = ink.penArmed, onCheckedChange = { ink.toggle(ReadingInkController.Tool.PEN) }) {
                    Icon(Icons.Outlined.Gesture, stringResource(R.string.reading_pen))
                }
                IconToggleButton(checked = ink.eraserArmed, onCheckedChange = { ink.toggle(ReadingInkController.Tool.ERASER) }) {
                    Icon(Icons.Outlined.CleaningServices, stringResource(R.string.reading_eraser))
                }
            }
            // A wide bar shows the two step buttons in place; a narrow one folds them into the
            // text-size menu. Both paths use the same step and limit functions, so they stay in
            // agreement.
            if (wide) {
                IconButton(
                    onClick = { textScale.set(readingScaleSmaller(textScale.scale), true) },
                    enabled = canShrinkReadingText(textScale.scale),
                    content = textSmallerIcon,
                )
                IconButton(
                    onClick = { textScale.set(readingScaleLarger(textScale.scale), true) },
                    enabled = canGrowReadingText(textScale.scale),
                    content = textLargerIcon,
                )
            } else {
                // The size steps, typeface and line spacing share this one menu button on narrow
                // layouts.
                ReadingTextSizeButton(textScale)
            }
            // One button serves both start and stop. Only its icon follows readAloudActive, and
            // onReadAloud decides which action to take.
            IconButton(onClick = onReadAloud) {
                if (readAloudActive) {
                    Icon(Icons.Outlined.Stop, stringResource(R.string.read_aloud_stop))
                } else {
                    Icon(Icons.Outlined.RecordVoiceOver, stringResource(R.string.read_aloud_start))
                }
            }
            Box {
                var open by remember { mutableStateOf(false) }
                // The open flag lives in this Box and starts false, so the menu always opens
                // closed after the bar leaves and re-enters composition.
                IconButton(onClick = { open = true }, content = moreIcon)
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    // The lambda passed to more is its dismiss handle, so an item can close the
                    // menu after acting.
                    more { open = false }
                }
            }
        }
    }
}

/** The text-size menu: steps, typeface and line spacing, with the pinch hint. */
@Composable
private fun ReadingTextSizeButton(textScale: ReadingScaleState) {
    Box {
        var open by remember { mutableStateOf(false) }
        IconButton(onClick = { open = true }, content = textSizeIcon)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = { textScale.set(readingScaleSmaller(textScale.scale), true) },
                    enabled = canShrinkReadingText(textScale.scale),
                    content = textSizeSmallerIcon,
                )
                // The scale is shown as a rounded percentage: 1.25 becomes 125, and 1.004 rounds
                // down to 100.
                Text(stringResource(R.string.reading_text_scale_percent, (textScale.scale * 100).roundToInt()))
                IconButton(
                    onClick = { textScale.set(readingScaleLarger(textScale.scale), true) },
                    enabled = canGrowReadingText(textScale.scale),
                    content = textSizeLargerIcon,
                )
            }
            Text(
                stringResource(R.string.reading_text_size_pinch),
                Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            Text(stringResource(R.string.reading_typeface), Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.labelMedium)
            // Only SERIF gets the serif label; every other entry gets the standard label. Each
            // label is drawn in its own face's font family as a preview.
            ReadingTypeface.entries.forEach { face ->
                val label = if (face == ReadingTypeface.SERIF) R.string.reading_typeface_serif else R.string.reading_typeface_standard
                DropdownMenuItem(
                    text = { Text(stringResource(label), fontFamily = face.fontFamily) },
                    onClick = { AppPrefs.updateReadingTypeface(face) },
                    trailingIcon = if (AppPrefs.readingTypeface == face) ({ Icon(Icons.Outlined.Check, contentDescription = null) }) else null,
                )
            }
            Text(stringResource(R.string.reading_line_spacing), Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.labelMedium)
            // The when is used as a value, so it must cover every ReadingLineSpacing entry; adding
            // an entry will not compile until it is given a label here.
            ReadingLineSpacing.entries.forEach { spacing ->
                val label = when (spacing) {
                    ReadingLineSpacing.COMPACT -> R.string.reading_line_spacing_compact
                    ReadingLineSpacing.STANDARD -> R.string.reading_line_spacing_standard
                    ReadingLineSpacing.RELAXED -> R.string.reading_line_spacing_relaxed
                }
                DropdownMenuItem(
                    text = { Text(stringResource(label)) },
                    onClick = { AppPrefs.updateReadingLineSpacing(spacing) },
                    trailingIcon = if (AppPrefs.readingLineSpacing == spacing) ({ Icon(Icons.Outlined.Check, contentDescription = null) }) else null,
                )
            }
        }
    }
}

/**
 * The find bar over the column: the query, the current match of all, previous and next, close.
 * [onSubmit] runs the search (again, on the same query, to step on).
 */
@Composable
internal fun ReadingFindBar(
    search: ReadingSearchState,
    focus: FocusRequester,
    onSubmit: () -> Unit,
    onStep: (Int) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FloatingChrome(modifier.padding(8.dp)) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Typing only updates the query through ReadingSearchQueryUpdate; a search runs when
            // the keyboard's search action calls onSubmit.
            OutlinedTextField(
                value = search.query,
                onValueChange = ReadingSearchQueryUpdate(search),
                modifier = Modifier.weight(1f).focusRequester(focus),
                placeholder = findHintText,
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
            )
            // The count shows once a query was submitted: "2 / 7", or no matches.
            if (search.submitted.isNotEmpty()) {
                // index is zero-based, so one is added before it is shown against the hit count.
                Text(
                    if (search.hits.isEmpty()) stringResource(R.string.reader_find_none)
                    else "${search.index + 1} / ${search.hits.size}",
                    Modifier.padding(horizontal = 8.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Previous and next send -1 and +1 to onStep and are disabled while there are no hits,
            // so onStep is never called on an empty result.
            IconButton(onClick = { onStep(-1) }, enabled = search.hits.isNotEmpty(), content = findPreviousIcon)
            IconButton(onClick = { onStep(1) }, enabled = search.hits.isNotEmpty(), content = findNextIcon)
            IconButton(onClick = onClose, content = findCloseIcon)
        }
    }
}

/**
 * What can be done with the column's selection: highlight or underline it, copy it (plain, with
 * its page, with a citation), send it to the themes, delete the markups it covers, or let it go.
 */
@Composable
internal fun ReadingSelectionBar(
    onMark: (String) -> Unit,
    onCopy: () -> Unit,
    onCopyWithPage: () -> Unit,
    onCopyWithCitation: () -> Unit,
    onSendToThemes: (() -> Unit)?,
    onDeleteMarkups: (() -> Unit)?,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FloatingChrome(modifier.padding(8.dp)) {
        // The row scrolls sideways, so every action stays reachable when the optional buttons make
        // it wider than the screen.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The markup kind is passed as a plain string, "highlight" or "underline", so onMark
            // must accept exactly these values.
            TextButton(onClick = { onMark("highlight") }) { Text(stringResource(R.string.reader_highlight)) }
            TextButton(onClick = { onMark("underline") }) { Text(stringResource(R.string.reader_underline)) }
            TextButton(onClick = onCopy, content = copyButtonContent)
            TextButton(onClick = onCopyWithPage, content = copyWithPageButtonContent)
            TextButton(onClick = onCopyWithCitation, content = copyWithCitationButtonContent)
            // A null callback hides its button instead of showing it disabled; the same holds for
            // deleting markups.
            if (onSendToThemes != null) TextButton(onClick = onSendToThemes, content = sendThemesButtonContent)
            if (onDeleteMarkups != null) IconButton(onClick = onDeleteMarkups, content = deleteIcon)
            // Cancel is always offered, whichever optional actions are hidden.
            IconButton(onClick = onCancel, content = cancelIcon)
        }
    }
}

/** A menu row from the chrome's cached [text] and [icon]. */
@Composable
internal fun ReadingMenuItem(
    text: @Composable () -> Unit,
    icon: (@Composable () -> Unit)?,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The row fills the menu's width, so the whole width is tappable, and it passes enabled
    // through unchanged.
    DropdownMenuItem(text = text, onClick = onClick, leadingIcon = icon, enabled = enabled, modifier = Modifier.fillMaxWidth())
}
