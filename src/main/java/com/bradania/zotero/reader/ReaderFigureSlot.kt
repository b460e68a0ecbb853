/*
 * Renders the right-hand pinned column that previews the document's figures one at a time, with
 * all figure state held on controller.structure: the entry list, the selected id, the recognition
 * flag and the visibility flag. On entering composition the slot starts the figure load, resolves
 * the selected entry (falling back to the first one), and fetches that entry's cropped bitmap
 * separately, showing a spinner until it arrives. The header buttons step through figures, open a
 * structure mentioned in the caption, jump to the figure's page, or hide the slot. figureSlotWidth
 * sizes the column, and figureLabel builds the header text from the caption.
 */
package com.bradania.zotero.reader

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.TableRows
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reading.CaptionLabel
import com.bradania.zotero.reading.StructureMention
import com.bradania.zotero.ui.HorizontalDivider
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Anchored at the caption start and case-insensitive, this matches a label word, optional
 * whitespace, digits and one optional letter suffix, so "fig. 3b: Results" yields "fig. 3b" and
 * "Table12" yields "Table12".
 */
private val LOOSE_FIGURE_LABEL =
    Regex("^(Figure|Fig\\.|Table|表|図)\\s*\\d+[A-Za-z]?", RegexOption.IGNORE_CASE)

/** Pinned-column width: 42% of the available width (leaving 400dp), clamped to 320..560dp. */
fun figureSlotWidth(available: Dp): Dp =
    minOf(560.dp, maxOf(320.dp, minOf(available * 0.42f, available - 400.dp)))

/** Right-column preview slot for the document's figures. */
@Composable
fun ReaderFigureSlot(
    controller: ReaderController,
    modifier: Modifier = Modifier,
    width: Dp = 320.dp,
) {
    // Keyed on Unit, so the load is launched once when the slot enters composition rather than on
    // every recomposition.
    LaunchedEffect(Unit) { controller.structure.loadFiguresIfNeeded() }
    // A null list is treated as empty, which routes rendering to the empty-state message below.
    val entries = controller.structure.figureEntries.orEmpty()
    val currentId = controller.structure.figureSlotSelectedId
    // When the stored id is null or not in the list, the first entry is shown and its id is
    // written back as the selection during composition. With an empty list, entry is null.
    val entry =
        entries.firstOrNull { it.id == currentId }
            ?: entries.firstOrNull()?.also { controller.structure.selectFigure(it.id) }

    Surface(
        modifier = modifier.width(width).fillMaxHeight(),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        tonalElevation = 1.dp,
    ) {
        Column(Modifier.fillMaxSize()) {
            // Header: structure link · prev · label · next · jump-to-page · close.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Mention in this figure's caption → open the referenced
                // table / equation without leaving the reading pane.
                if (entry != null) StructureSlotButton(controller, entry)
                // Prev and next are disabled when there are zero or one entries. Each passes a
                // signed step of -1 or +1 to stepFigure.
                IconButton(
                    onClick = { controller.structure.stepFigure(-1) },
                    enabled = entries.size > 1,
                ) { Icon(Icons.Outlined.ChevronLeft, stringResource(R.string.reader_browser_prev)) }
                // The weight lets the label take the row's leftover space, so the icon buttons
                // keep their size. When there is no entry, a generic figures title is shown.
                Text(
                    text = entry?.let { figureLabel(it) } ?: stringResource(R.string.sidebar_figures),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
                IconButton(
                    onClick = { controller.structure.stepFigure(1) },
                    enabled = entries.size > 1,
                ) { Icon(Icons.Outlined.ChevronRight, stringResource(R.string.reader_browser_next)) }
                // Jumps the reading pane to the selected entry's zero-based page index. The button
                // is disabled when there is no entry.
                IconButton(
                    onClick = { entry?.let { controller.jumpToPage(it.pageIndex) } },
                    enabled = entry != null,
                ) { Icon(Icons.AutoMirrored.Outlined.OpenInNew, stringResource(R.string.reader_figure_jump_to_page)) }
                // Closing only clears the visibility flag on the shared structure state, and that
                // flag decides whether the slot is shown.
                IconButton(onClick = { controller.structure.figureSlotVisible = false }) {
                    Icon(Icons.Outlined.Close, stringResource(R.string.reader_close))
                }
            }
            HorizontalDivider()

            // Two empty states are distinguished: figures still awaiting recognition show the
            // pending message, and otherwise the "no figures" message is shown.
            if (entry == null) {
                Text(
                    text =
                        stringResource(
                            if (controller.structure.figuresAwaitRecognition) {
                                R.string.reader_figures_ocr_pending
                            } else {
                                R.string.sidebar_figures_none
                            },
                        ),
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
                ) {
                    // Both the state and the effect are keyed on entry.id. Switching figures
                    // therefore resets the crop to null, which shows the spinner, and cancels the
                    // previous entry's fetch before the new one starts.
                    val crop = remember(entry.id) { mutableStateOf<Bitmap?>(null) }
                    LaunchedEffect(entry.id) { crop.value = controller.structure.figureCrop(entry) }
                    Surface(
                        modifier =
                            Modifier.fillMaxWidth()
                                .border(
                                    1.dp,
                                    MaterialTheme.colorScheme.outlineVariant,
                                    RoundedCornerShape(10.dp),
                                )
                                .clip(RoundedCornerShape(10.dp)),
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        // If figureCrop yields null, the spinner keeps showing for this entry.
                        val bmp = crop.value
                        if (bmp != null) {
                            // FillWidth scales the crop to the slot width while keeping its aspect
                            // ratio. Tall crops rely on the column's vertical scroll.
                            Image(
                                bitmap = bmp.asImageBitmap(),
                                contentDescription = entry.caption,
                                modifier = Modifier.fillMaxWidth(),
                                contentScale = ContentScale.FillWidth,
                            )
                        } else {
                            Row(
                                Modifier.padding(24.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                CircularProgressIndicator(Modifier.size(18.dp))
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    text = stringResource(R.string.sidebar_figures_loading),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    Text(
                        entry.caption,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    // Adds 1 to the zero-based page index for display, so index 0 reads as page 1.
                    Text(
                        text = stringResource(R.string.sidebar_page_n, entry.pageIndex + 1),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }
}

/**
 * Slot-header button: detects the first structure mention (e.g. `Table 2` / `Eq. 3`)
 * in the current figure's caption and opens it from the right-hand slot.
 */
@Composable
private fun StructureSlotButton(controller: ReaderController, entry: ReaderStructure.FigureEntry) {
    // Detection is re-run only when the entry id or caption changes, and only the first detected
    // mention is used. With no mention, the function returns early and no button is rendered.
    val hit = remember(entry.id, entry.caption) {
        StructureMention.detect(entry.caption).firstOrNull()
    } ?: return
    val opener = rememberStructureOpener(controller)
    // Opens the detected mention by its kind and id, passing false and tagging the analytics
    // origin as a button press.
    IconButton(onClick = { opener.open(hit.kind, hit.id, false, Analytics.Via.BUTTON) }) {
        Icon(Icons.Outlined.TableRows, stringResource(R.string.reader_figure_open_table))
    }
}

/** Compact label (`Figure 3` / `表 2`); falls back to the start of the caption. */
fun figureLabel(entry: ReaderStructure.FigureEntry): String =
    figureLabel(entry.caption)

/** Compact label for a caption string. */
fun figureLabel(caption: String): String {
    // Falls back through three levels: the CaptionLabel list label, then the loose
    // start-of-caption regex, then the first 24 characters. For example, "Fig. 2a Overview of the
    // pipeline" gives "Fig. 2a" if CaptionLabel returns null, and "Schematic of setup" is returned
    // whole because it is under 24 characters.
    CaptionLabel.listLabel(caption)?.let { return it }
    LOOSE_FIGURE_LABEL.find(caption)?.value?.let { return it }
    return caption.take(24)
}
