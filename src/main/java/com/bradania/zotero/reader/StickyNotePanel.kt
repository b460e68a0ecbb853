/*
 * Draws the reader's floating sticky-note windows over the page, one for each id in the
 * controller's open list, each placed by StickyPanelGeometry and moved by dragging its titlebar.
 * Each window shows one of three bodies: a text editor with page-link insertion and a colour
 * picker, a handwriting area backed by a NoteInkSheet, or a read-only viewer whose page references
 * call controller.goToPage. Text and colour edits stay in local state until Save passes them to
 * controller.saveStickyPanel, while ink goes out through the sheet's callback to
 * controller.writeStickyInk. Owed handwriting is handed to controller.stickyHandwritingDone when
 * writing is switched off or the window leaves composition.
 */
package com.bradania.zotero.reader

import android.os.SystemClock
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FrontHand
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material.icons.outlined.FrontHand
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.ink.NoteInkSheet
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.HorizontalDivider
import java.time.Instant
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * How long after a page-link tap a tap on the note body still counts as
 * that link tap, so it does not also open the editor.
 */
private const val LINK_TAP_GRACE_MS = 400L

/**
 * One floating window per open sticky panel. Panels whose sticky note no
 * longer exists are closed.
 */
@Composable
fun StickyNotePanels(controller: ReaderController, containerWidth: Dp, containerHeight: Dp) {
    val open = controller.openStickyPanels
    // With nothing open, return before annotationRows is read at all.
    if (open.isEmpty()) return
    val rows = controller.annotationRows
    // cascadeIndex is the panel's position in the open list and picks its default centre, so
    // closing an earlier panel can move later panels that were never dragged.
    open.forEachIndexed { cascadeIndex, id ->
        val row = rows.firstOrNull { it.id == id && it.kind == "sticky_note" }
        if (row == null) {
            // The close runs as an effect keyed on id, so it is requested once while the missing
            // id stays in composition rather than on every recomposition.
            LaunchedEffect(id) { controller.closeStickyPanel(id) }
        } else {
            // key(id) ties each panel's remembered state (drag centre, editing flags, ink sheet)
            // to the note id rather than to its list position, so closing one panel does not hand
            // its state to the next.
            key(id) {
                StickyNotePanel(controller, row, cascadeIndex, containerWidth, containerHeight)
            }
        }
    }
}

/**
 * One floating sticky window: sized and clamped by [StickyPanelGeometry],
 * a titlebar to drag, and the editor, [StickyWritingArea] or
 * [StickyNoteViewer] below.
 */
@Composable
private fun StickyNotePanel(
    controller: ReaderController,
    row: StoredHighlight,
    cascadeIndex: Int,
    containerW: Dp,
    containerH: Dp,
) {
    var editing by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Center chosen by dragging; null keeps the cascaded default.
    var dragCenter by remember { mutableStateOf<Pair<Float, Float>?>(null) }
    val inkAvailable = controller.stickyInkAvailable
    val storedInk = controller.stickyStrokes(row.id)
    // Opens in handwriting mode only when ink is available and the note already has strokes or its
    // id is listed in stickiesOpeningToWrite.
    var writing by remember(row.id) {
        mutableStateOf(inkAvailable && (storedInk.isNotEmpty() || row.id in controller.stickiesOpeningToWrite))
    }
    // One sheet per note id; its first callback persists new strokes and removed stroke ids
    // through controller.writeStickyInk, and BradaniaCore::ulid is passed as the id source.
    val sheet = remember(row.id) {
        NoteInkSheet(
            { strokes, removedIds -> controller.writeStickyInk(row.id, strokes, removedIds) },
            BradaniaCore::ulid,
            controller::stickyHandwritingUsed,
            controller::beginStickyHandwriting,
            row.id in controller.stickiesOpeningToWrite,
        )
    }
    // Feeds the controller's stored strokes into the sheet again whenever that list or the sheet
    // changes.
    LaunchedEffect(sheet, storedInk) { sheet.take(storedInk) }
    // Leaving composition hands whatever the sheet still owes to stickyHandwritingDone, the same
    // hand-off the toggle does when writing is switched off.
    DisposableEffect(sheet) {
        onDispose { controller.stickyHandwritingDone(sheet.takeOwed()) }
    }

    // The writing flag is passed only when not editing, matching the body choice below, where the
    // editor wins over the ink area.
    val (width, height) = StickyPanelGeometry.size(
        containerW.value,
        containerH.value,
        editing,
        writing && !editing,
    )
    // A dragged centre is re-clamped on every composition with the current size, so a panel that
    // grows on entering edit mode, or a container that shrinks, still keeps the window inside.
    val (centerX, centerY) = dragCenter?.let {
        StickyPanelGeometry.clamp(it.first, it.second, width, height, containerW.value, containerH.value)
    } ?: StickyPanelGeometry.defaultCenter(cascadeIndex, width, height, containerW.value, containerH.value)
    val density = LocalDensity.current
    // Latest geometry for the drag handler: center, size, container.
    val geometry by rememberUpdatedState(
        floatArrayOf(centerX, centerY, width, height, containerW.value, containerH.value),
    )
    // OR-ing in 0xFF000000 forces full opacity whatever alpha the stored ARGB carries, e.g.
    // 0x00FFEB3B becomes 0xFFFFEB3B.
    val noteColor = Color(row.colorArgb or 0xFF000000.toInt())

    // The offset converts the top-left corner from dp to pixels: centre 200, width 240, density 2
    // gives x = (200 - 120) * 2 = 160 px.
    Surface(
        modifier = Modifier
            .offset {
                IntOffset(
                    ((centerX - width / 2f) * density.density).roundToInt(),
                    ((centerY - height / 2f) * density.density).roundToInt(),
                )
            }
            .size(width.dp, height.dp)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
        shadowElevation = 12.dp,
    ) {
        // text and colorIndex hold unsaved edits and reset only for a new row id, not when
        // row.text changes, which is why Edit and Cancel reload them from the row explicitly.
        var text by remember(row.id) { mutableStateOf(TextFieldValue(row.text ?: "")) }
        var colorIndex by remember(row.id) { mutableIntStateOf(ReaderPalette.closestIndex(row.colorArgb)) }
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Titlebar: drag to move.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .pointerInput(row.id) {
                            // The gesture block is keyed on row.id and is not restarted on
                            // recomposition, so it reads the latest centre and size from geometry
                            // instead of the captured centerX; drag deltas arrive in pixels and
                            // are divided by density to get dp.
                            detectDragGestures { change, dragAmount ->
                                change.consume()
                                val current = geometry
                                // The first drag replaces the cascaded default with a stored
                                // centre, which from then on ignores cascadeIndex.
                                dragCenter = StickyPanelGeometry.clamp(
                                    current[0] + dragAmount.x / density.density,
                                    current[1] + dragAmount.y / density.density,
                                    current[2],
                                    current[3],
                                    current[4],
                                    current[5],
                                )
                            }
                        }
                        .padding(start = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.DragIndicator,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = stringResource(R.string.reader_sticky),
                        modifier = Modifier.padding(start = 6.dp),
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                // While editing, the titlebar offers only Cancel and Save; delete, the ink toggle,
                // Edit and close are hidden.
                if (editing) {
                    // Cancel drops the local edits by reloading text and colour from the stored
                    // row.
                    TextButton(
                        onClick = {
                            editing = false
                            text = TextFieldValue(row.text ?: "")
                            colorIndex = ReaderPalette.closestIndex(row.colorArgb)
                        },
                        content = `ComposableSingletons$StickyNotePanelKt`.stickyCancelLabel,
                    )
                    // Editing ends right after the save call whatever it does; the viewer then
                    // shows row.text, so the saved text appears once the controller supplies an
                    // updated row.
                    TextButton(
                        onClick = {
                            // A colour left at the note's own colour is not saved as a change.
                            controller.saveStickyPanel(
                                row.id,
                                text.text,
                                if (colorIndex == ReaderPalette.closestIndex(row.colorArgb)) null else colorIndex,
                            )
                            editing = false
                        },
                        content = `ComposableSingletons$StickyNotePanelKt`.stickySaveLabel,
                    )
                } else {
                    // Only raises the confirmation flag; the delete itself happens in the dialog
                    // below.
                    IconButton(onClick = { confirmDelete = true }, content = `ComposableSingletons$StickyNotePanelKt`.stickyDeleteIcon)
                    if (inkAvailable) {
                        // Switching off first hands owed ink back; switching on sticks only if
                        // sheet.beginWriting() returns true, and the && means beginWriting is
                        // never called when switching off.
                        IconToggleButton(
                            checked = writing,
                            onCheckedChange = { on ->
                                if (!on) {
                                    controller.stickyHandwritingDone(sheet.takeOwed())
                                }
                                writing = on && sheet.beginWriting()
                            },
                        ) {
                            Icon(
                                imageVector = if (writing) Icons.Filled.FrontHand else Icons.Outlined.FrontHand,
                                contentDescription = stringResource(R.string.sticky_handwriting),
                                modifier = Modifier.size(20.dp),
                                tint = if (writing) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                            )
                        }
                    }
                    // The caret is placed at the end of the stored text, e.g. "abc" gives
                    // TextRange(3), and the colour resets to the row's palette entry, the same
                    // reset the viewer's onEdit performs.
                    TextButton(
                        onClick = {
                            text = TextFieldValue(row.text ?: "", TextRange((row.text ?: "").length))
                            colorIndex = ReaderPalette.closestIndex(row.colorArgb)
                            editing = true
                        },
                        content = `ComposableSingletons$StickyNotePanelKt`.stickyEditLabel,
                    )
                    // Closing only removes the id from the controller's open list; unsaved edits
                    // are lost with this panel's state.
                    IconButton(onClick = { controller.closeStickyPanel(row.id) }, content = `ComposableSingletons$StickyNotePanelKt`.stickyCloseIcon)
                }
            }
            HorizontalDivider()
            // The editor takes precedence over the ink area when both flags are set.
            if (editing) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(10.dp),
                ) {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 72.dp),
                        textStyle = MaterialTheme.typography.bodyMedium,
                        placeholder = `ComposableSingletons$StickyNotePanelKt`.stickyPlaceholderText,
                    )
                    Row(
                        modifier = Modifier.padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The page offered is pageIndex + 1, so index 0 inserts page 1.
                        val page = controller.pageIndex + 1
                        // insertPage receives the current selection bounds and returns the new
                        // body and a caret offset; the field is rebuilt with the selection
                        // collapsed at that caret.
                        OutlinedButton(
                            onClick = {
                                val (body, caret) = StickyPageLinks.insertPage(
                                    text.text,
                                    text.selection.start,
                                    text.selection.end,
                                    page,
                                )
                                text = TextFieldValue(body, TextRange(caret))
                            },
                        ) {
                            Text(
                                text = stringResource(R.string.sticky_insert_page, page),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                    Box(modifier = Modifier.padding(top = 8.dp)) {
                        // Picking a dot changes only the local colorIndex; nothing is stored until
                        // Save.
                        ColorDots(colorIndex) { colorIndex = it }
                    }
                }
            } else if (writing) {
                // The typed note text is shown here as a preview above the ink, not edited.
                StickyWritingArea(controller, row, sheet, noteColor)
            } else {
                // A tap on the body opens the editor with the same reset as the Edit button;
                // page-link taps go straight to controller.goToPage.
                StickyNoteViewer(
                    row = row,
                    noteColor = noteColor,
                    onPageLink = controller::goToPage,
                    onEdit = {
                        text = TextFieldValue(row.text ?: "", TextRange((row.text ?: "").length))
                        colorIndex = ReaderPalette.closestIndex(row.colorArgb)
                        editing = true
                    },
                )
            }
        }
    }

    // After a confirmed delete the row disappears from annotationRows, and StickyNotePanels then
    // closes this panel through its missing-row effect.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        controller.deleteAnnotation(row.id)
                    },
                    content = `ComposableSingletons$StickyNotePanelKt`.stickyDeleteLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }, content = `ComposableSingletons$StickyNotePanelKt`.stickyCancelLabel)
            },
            title = `ComposableSingletons$StickyNotePanelKt`.stickyDeleteTitleText,
        )
    }
}

/** Handwriting body: pen/eraser and undo/redo above the ink area. */
@Composable
private fun StickyWritingArea(
    controller: ReaderController,
    row: StoredHighlight,
    sheet: NoteInkSheet,
    noteColor: Color,
) {
    // The scope is needed because undo and redo are launched as coroutines rather than called
    // directly.
    val scope = rememberCoroutineScope()
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tool toggles ignore the checked value they receive, so tapping the selected tool
            // again keeps it selected instead of clearing it.
            IconToggleButton(
                checked = sheet.tool == NoteInkSheet.Tool.PEN,
                onCheckedChange = { sheet.tool = NoteInkSheet.Tool.PEN },
                content = `ComposableSingletons$StickyNotePanelKt`.stickyPenIcon,
            )
            IconToggleButton(
                checked = sheet.tool == NoteInkSheet.Tool.ERASER,
                onCheckedChange = { sheet.tool = NoteInkSheet.Tool.ERASER },
                content = `ComposableSingletons$StickyNotePanelKt`.stickyEraserIcon,
            )
            Box(modifier = Modifier.weight(1f))
            // The undo and redo buttons are enabled from sheet.canUndo and sheet.canRedo as read
            // on each composition.
            IconButton(
                onClick = { scope.launch { sheet.undo() } },
                enabled = sheet.canUndo,
                content = `ComposableSingletons$StickyNotePanelKt`.stickyUndoIcon,
            )
            IconButton(
                onClick = { scope.launch { sheet.redo() } },
                enabled = sheet.canRedo,
                content = `ComposableSingletons$StickyNotePanelKt`.stickyRedoIcon,
            )
        }
        // Null or blank text shows no preview; otherwise at most two lines are shown, ellipsised.
        row.text?.takeIf { it.isNotBlank() }?.let { note ->
            Text(
                text = note,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp, end = 14.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The fifth argument is true only while stylus-only ink is off and no stylus has been seen
        // yet; the sixth is true when the stylus button is set to toggle the eraser.
        StickyInkArea(
            sheet,
            noteColor,
            controller.stickyPenArgb,
            controller.handwriting.penWidthPt,
            !AppPrefs.stylusOnlyInk && !HintCenter.stylusSeen,
            AppPrefs.stylusButtonAction == StylusButtonAction.TOGGLE_ERASER,
            stringResource(R.string.sticky_handwriting_placeholder),
            stringResource(R.string.sticky_handwriting),
            Modifier
                .weight(1f)
                .fillMaxWidth(),
        )
    }
}

/** Read-only note: author badge, relative edit time and the linked body. */
@Composable
private fun StickyNoteViewer(
    row: StoredHighlight,
    noteColor: Color,
    onPageLink: (Int) -> Unit,
    onEdit: () -> Unit,
) {
    val author = AnnotationListFilter.authorLabel(row, AnnotationDocModel.ACTOR)
    // Initials take the first letter or digit of each space-separated word, up to two, uppercased:
    // "ada lovelace" gives "AL"; empty parts from double spaces and words with no letter or digit
    // are skipped, so an author with none gives an empty badge.
    val initials = author.split(' ')
        .mapNotNull { part -> part.firstOrNull { it.isLetterOrDigit() } }
        .take(2)
        .joinToString("")
        .uppercase()
    // lastModified is parsed as an ISO-8601 instant; a null or unparsable value leaves edited null
    // and hides the line.
    val edited = row.lastModified
        ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        ?.let {
            // Relative text to minute resolution, such as "5 minutes ago", computed during
            // composition, so it changes only when the viewer recomposes.
            DateUtils.getRelativeTimeSpanString(it, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
        }
    // Uptime of the most recent page-link tap; it starts at 0, so the first body tap opens the
    // editor.
    var lastLinkTap by remember { mutableLongStateOf(0L) }
    val linkColor = MaterialTheme.colorScheme.primary
    // The linked body is rebuilt only when the text or the link colour changes.
    val body = remember(row.text, linkColor) {
        linkedBody(row.text ?: "", linkColor) { page ->
            lastLinkTap = SystemClock.uptimeMillis()
            onPageLink(page)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .background(noteColor, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = initials,
                    color = Color.Black.copy(alpha = 0.65f),
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                )
            }
            Column(modifier = Modifier.padding(start = 10.dp)) {
                Text(
                    text = author,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
                edited?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // A tap on a link reaches both the link handler and this clickable, so the time check lets
        // only taps outside the grace window open the editor.
        Text(
            text = body,
            modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .background(noteColor.copy(alpha = 0.18f), RoundedCornerShape(10.dp))
                .clickable {
                    // Example: a link tapped at 1000 ms and a body tap at 1100 ms differ by 100,
                    // which is not over 400, so onEdit is skipped.
                    if (abs(SystemClock.uptimeMillis() - lastLinkTap) > LINK_TAP_GRACE_MS) {
                        onEdit()
                    }
                }
                .padding(10.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** The note text with its page references turned into clickable links. */
private fun linkedBody(text: String, linkColor: Color, onPage: (Int) -> Unit): AnnotatedString {
    // Each found link carries a page number and start and end offsets into text.
    val links = StickyPageLinks.find(text)
    // Without links the text is returned plain, with no link styles attached.
    if (links.isEmpty()) return AnnotatedString(text)
    val styles = TextLinkStyles(
        SpanStyle(
            color = linkColor,
            textDecoration = TextDecoration.Underline,
        ),
    )
    return buildAnnotatedString {
        // The text is appended unchanged, so the offsets from find still point at the right
        // characters.
        append(text)
        for (link in links) {
            // Each link is tagged "page-N" with underlined primary-coloured styling, and a click
            // passes its page number to onPage.
            addLink(
                LinkAnnotation.Clickable("page-${link.page}", styles) { onPage(link.page) },
                link.start,
                link.end,
            )
        }
    }
}
