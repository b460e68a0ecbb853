/*
 * Shows the library's saved paper cards in a full-screen dialog. PaperCardTableDialog loads the
 * rows off the main thread, showing a spinner until the first list arrives, and passes them to
 * PaperCardTableView. That view measures its width and picks either a sideways-scrolling grid or
 * one stacked block per paper, and both layouts draw each row through PaperCell and Sentences. A
 * sentence's page link calls onOpen directly, while a card button stores the row in local state to
 * show PaperCardDialog. Closing that dialog clears the state and calls onCardClosed, which the
 * table dialog wires to bump its reload counter so the rows load again.
 */
package com.bradania.zotero.ai

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.TableView
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.bradania.zotero.R
import com.bradania.zotero.export.paperCardLabels
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.HorizontalDivider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The saved-paper-cards shelf, backed by the device's local store. */
fun paperCardShelf(context: Context): PaperCardShelf = PaperCardShelf(AndroidPaperCards.localStore(context))

/**
 * Fixed width of the grid's first column. Table adds it to the total width of the field columns to
 * size the scrollable table.
 */
private val PaperPaperColumnWidth = 200.dp
/**
 * Footer padding shared by both layouts: on all sides in the grid, and only top and bottom in the
 * blocks, which already get side padding from their list.
 */
private val PaperFooterPadding = 12.dp
/**
 * Vertical gap between consecutive sentences within one section.
 */
private val PaperSentenceGap = 6.dp
/**
 * Vertical padding of the open-card button. Its horizontal padding is zero so the button text
 * lines up with the title above it.
 */
private val PaperButtonVerticalPadding = 4.dp

/**
 * The library-wide cards table, shown full-screen in a dialog. [load] runs on `Dispatchers.IO` and runs again whenever
 * the local store's revision changes or an opened card's dialog closes. Tapping a sentence's page link, or a page from
 * an opened card, hands the row to [onOpen].
 */
@Composable
fun PaperCardTableDialog(
    load: suspend () -> List<PaperCardTableRow>,
    onOpen: ((PaperCardTableRow, Int, String?) -> Unit)?,
    back: Boolean = false,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered once, so every recomposition reads the revision of the same store instance.
    val store = remember { AndroidPaperCards.localStore(context) }
    // A counter used only as a produceState key. Incrementing it restarts the loader even when the
    // store revision has not changed.
    val reloadKey = remember { mutableIntStateOf(0) }
    // When either key changes, the running load is cancelled and started again. The previous list
    // stays in the state meanwhile, so the spinner appears only while the first load is pending
    // and null means nothing has loaded yet.
    val rows by produceState<List<PaperCardTableRow>?>(initialValue = null, store.revision, reloadKey.intValue) {
        // load runs on the IO dispatcher so a slow store read cannot block the UI thread.
        value = withContext(Dispatchers.IO) { load() }
    }
    val labels = remember { paperCardLabels(context) }

    // usePlatformDefaultWidth = false lets the dialog span the whole screen.
    // decorFitsSystemWindows = false lets it draw under the system bars, which is why the column
    // below adds status-bar and navigation-bar padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize().testTag("paper-card-table"),
            color = MaterialTheme.colorScheme.background,
        ) {
            Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both icons trigger the same dismiss. The back flag only changes the icon and
                    // its content description.
                    IconButton(onClick = onDismiss) {
                        if (back) {
                            Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.settings_back))
                        } else {
                            Icon(Icons.Outlined.Close, stringResource(R.string.common_close))
                        }
                    }
                    Text(
                        labels.indexTitle,
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 4.dp).semantics { heading() },
                    )
                }
                HorizontalDivider()
                // A local copy of the delegated state, so the null check below smart-casts to a
                // non-null list.
                val resolved = rows
                if (resolved == null) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else {
                    // The reload lambda becomes onCardClosed, so closing an opened card reloads
                    // the rows in case the card changed.
                    PaperCardTableView(resolved, labels, onOpen, { reloadKey.intValue += 1 })
                }
            }
        }
    }
}

/**
 * Lays the cards out by the available width: a sideways-scrolling grid when [PaperCardTable.showsTable] allows it,
 * otherwise one block per paper. A sentence's page link hands its row, page and quote to [onOpen]. [onCardClosed]
 * fires when an opened card's dialog closes.
 */
@Composable
fun PaperCardTableView(
    rows: List<PaperCardTableRow>,
    labels: PaperCardLabels,
    onOpen: ((PaperCardTableRow, Int, String?) -> Unit)? = null,
    onCardClosed: () -> Unit = {},
) {
    // The row whose card dialog is open, or null when no card is open. Both layouts set it through
    // openCard.
    val openedCard = remember { mutableStateOf<PaperCardTableRow?>(null) }
    val openCard: (PaperCardTableRow) -> Unit = { row -> openedCard.value = row }
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // maxWidth is in dp and the fraction is dropped, so a width of 411.6dp is passed on as
        // 411.
        val availableWidth = maxWidth.value.toInt()
        // The empty list is checked first, so neither layout ever composes with zero rows.
        if (rows.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.ai_cards_table_empty),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else if (PaperCardTable.showsTable(availableWidth)) {
            Table(rows, labels, availableWidth, onOpen, openCard)
        } else {
            Blocks(rows, labels, onOpen, openCard)
        }
    }
    // The card dialog is composed only while a row is stored and that row has a kept card. When
    // onOpen is null the dialog gets no page handler; otherwise a page tap forwards the row and
    // page with a null quote.
    openedCard.value?.let { row ->
        row.kept?.let { kept ->
            PaperCardDialog(
                kept,
                rememberPaperCardSource(kept),
                Analytics.Surface.LIBRARY,
                onOpen?.let { { page -> it(row, page, null) } },
                {
                    // Clearing the state removes the dialog on the next composition, and
                    // onCardClosed then lets the caller react, for example by reloading.
                    openedCard.value = null
                    onCardClosed()
                },
            )
        }
    }
}

/** A one-line entry that opens the cards table and shows [count]; nothing is shown when [count] is zero or less. */
@Composable
fun PaperCardTableLink(count: Int, onClick: () -> Unit) {
    // Returning before emitting anything leaves no trace in the layout for a count of 0 or below.
    if (count <= 0) return
    // The clip comes before clickable so the ripple follows the rounded corners, and the inner
    // padding keeps the touch area at least 48dp high.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp)
            .testTag("paper-card-table-open"),
    ) {
        Icon(
            Icons.Outlined.TableView,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        // weight(1f) lets the label take the spare width, pushing the count and the arrow to the
        // end of the row.
        Text(
            stringResource(R.string.ai_cards_table_open),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 12.dp).weight(1f),
        )
        Text(
            count.toString(),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.size(4.dp))
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** A close-reading grid: papers in the rows, one column per [PaperCardField]. */
@Composable
private fun Table(
    rows: List<PaperCardTableRow>,
    labels: PaperCardLabels,
    availableWidth: Int,
    onOpen: ((PaperCardTableRow, Int, String?) -> Unit)?,
    openCard: (PaperCardTableRow) -> Unit,
) {
    // Columns follow the declaration order of the field entries, the same order Blocks uses for
    // its sections.
    val fields = PaperCardField.entries
    val fieldWidth = PaperCardTable.fieldWidth(availableWidth).dp
    // For example, if fieldWidth returned 160 and there were five fields, the table would be 200 +
    // 5 × 160 = 1000dp wide. The screen then scrolls sideways across it.
    val tableWidth = PaperPaperColumnWidth + fieldWidth * fields.size
    Box(modifier = Modifier.fillMaxSize().horizontalScroll(rememberScrollState()), contentAlignment = Alignment.TopStart) {
        // The column takes the full table width and a bounded height, so the header stays fixed
        // while the LazyColumn below scrolls vertically inside the sideways scroll.
        Column(modifier = Modifier.width(tableWidth).fillMaxHeight()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                Row(verticalAlignment = Alignment.Top) {
                    HeaderCell(labels.paper, PaperPaperColumnWidth)
                    fields.forEach { HeaderCell(labels.name(it), fieldWidth) }
                }
            }
            // weight(1f) gives the list whatever height the header leaves, which a LazyColumn
            // needs because it cannot measure with unbounded height.
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Items are keyed by fileId, so file ids must be unique across rows; LazyColumn
                // rejects duplicate keys.
                items(rows.size, key = { rows[it].fileId }) { index ->
                    Column(modifier = Modifier.fillMaxWidth()) {
                        HorizontalDivider()
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            PaperCell(rows[index], Modifier.width(PaperPaperColumnWidth), openCard)
                            fields.forEach { field ->
                                Box(modifier = Modifier.width(fieldWidth)) {
                                    Sentences(rows[index], field, labels, onOpen, MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
                item(key = "footer") {
                    // The footer is capped at the visible width so its text wraps on screen
                    // instead of stretching across the whole scrollable table.
                    Footer(Modifier.width(minOf(tableWidth, availableWidth.dp)).padding(PaperFooterPadding))
                }
            }
        }
    }
}

/** A reader transposed to one paper per block, sections stacked down the page, for too narrow a screen. */
@Composable
private fun Blocks(
    rows: List<PaperCardTableRow>,
    labels: PaperCardLabels,
    onOpen: ((PaperCardTableRow, Int, String?) -> Unit)?,
    openCard: (PaperCardTableRow) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // Keyed by fileId as in the grid, so the same uniqueness rule applies here.
        items(rows.size, key = { rows[it].fileId }) { index ->
            val row = rows[index]
            Column(modifier = Modifier.fillMaxWidth()) {
                PaperCell(row, Modifier.fillMaxWidth(), openCard)
                // Each field's label sits above its sentences, because a single column has no
                // header row to carry it.
                PaperCardField.entries.forEach { field ->
                    Text(
                        labels.name(field),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Sentences(row, field, labels, onOpen, MaterialTheme.typography.bodyMedium)
                }
                HorizontalDivider()
            }
        }
        // Vertical padding only; the list's content padding already supplies the side margins.
        item(key = "footer") { Footer(Modifier.fillMaxWidth().padding(vertical = PaperFooterPadding)) }
    }
}

/**
 * Marked as a heading so screen readers can move between column titles. The padding is applied
 * after the width, so it sits inside the fixed column width.
 */
@Composable
private fun HeaderCell(text: String, width: Dp) {
    Text(
        text,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .width(width)
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .semantics { heading() },
    )
}

/**
 * Shows the title in up to five lines, an optional meta line only when meta is non-null, and the
 * open-card button, which CardButton may leave out.
 */
@Composable
private fun PaperCell(row: PaperCardTableRow, modifier: Modifier, openCard: (PaperCardTableRow) -> Unit) {
    Column(modifier = modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            row.title,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 5,
            overflow = TextOverflow.Ellipsis,
        )
        row.meta?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        CardButton(row, openCard)
    }
}

/**
 * A section's sentences, each followed by its pages text. With a handler and a resolvable target the sentence is a
 * tappable link with the pages in the primary colour; otherwise the pages read dimmed. An empty section shows a dash.
 */
@Composable
private fun Sentences(
    row: PaperCardTableRow,
    field: PaperCardField,
    labels: PaperCardLabels,
    onOpen: ((PaperCardTableRow, Int, String?) -> Unit)?,
    style: TextStyle,
) {
    val sentences = row.card.sentences(field)
    if (sentences.isEmpty()) {
        // A dimmed dash stands in for an empty section, so the cell is never blank.
        Text("\u2014", style = style, color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(PaperSentenceGap)) {
        sentences.forEach { sentence ->
            val target = PaperCardTable.target(sentence, row.card)
            val chip = sentenceText(sentence, row.card, labels, interactive = onOpen != null && target != null)
            if (onOpen != null && target != null) {
                // target.page is zero-based: the accessibility label shows page 0 as "1", but
                // onOpen still receives 0.
                val pageLabel = stringResource(R.string.ai_cards_view_page_open, (target.page + 1).toString())
                Text(
                    chip,
                    style = style,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(4.dp))
                        .clickable(onClickLabel = pageLabel) { onOpen(row, target.page, target.quote) },
                )
            } else {
                Text(chip, style = style)
            }
        }
    }
}

/**
 * Composable only because it reads theme colours and the label font size. It builds the sentence
 * text followed by an optional smaller pages chip.
 */
@Composable
private fun sentenceText(
    sentence: PaperCardSentence,
    card: PaperCard,
    labels: PaperCardLabels,
    interactive: Boolean,
): AnnotatedString {
    // A null chip leaves just the sentence text, with no trailing spaces.
    val chip = PaperCardTable.pagesText(sentence, card, labels)
    // The primary colour marks the pages as a link only when the caller found both a handler and a
    // target; otherwise they are dimmed.
    val tint = if (interactive) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    val chipFontSize = MaterialTheme.typography.labelSmall.fontSize
    return buildAnnotatedString {
        append(sentence.text)
        chip?.let {
            // Two spaces separate the sentence from its pages chip.
            append("  ")
            withStyle(SpanStyle(color = tint, fontSize = chipFontSize)) { append(it) }
        }
    }
}

/** The button that opens a row's kept card; a row without a kept card gets no button. */
@Composable
private fun CardButton(row: PaperCardTableRow, openCard: (PaperCardTableRow) -> Unit) {
    // A row without a kept card returns here, so openCard is never called for a row that
    // PaperCardTableView could not show.
    row.kept ?: return
    TextButton(onClick = { openCard(row) }, contentPadding = PaddingValues(horizontal = 0.dp, vertical = PaperButtonVerticalPadding)) {
        Text(stringResource(R.string.ai_cards_open_card))
    }
}

/**
 * The same footer text ends both layouts, each supplying its own width and padding.
 */
@Composable
private fun Footer(modifier: Modifier) {
    Text(
        stringResource(R.string.ai_cards_table_footer),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = modifier,
    )
}
