/*
 * Builds the reflowed reading column of a PDF reader: one remembered tools bundle, a chain of
 * gesture modifiers, and the lazy list that draws the blocks. The tools bundle carries the input
 * router, the mapper from column positions to PDF points, and two mutable fields, sweepBand and
 * markerStroke. Gesture callbacks write those fields and the drawing modifiers read them. The
 * onPlaced step stores the column's layout coordinates in selection.column, which the mapper and
 * the stroke-finishing path both read. Until the column has been placed, finished strokes are
 * dropped.
 */
package com.bradania.zotero.reading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.reader.ReaderPalette
import com.bradania.zotero.reading.citation.ReadingInlineLink
import com.bradania.zotero.translation.ReadingTranslationState
import com.bradania.zotero.translation.rememberTranslationAILabel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Widest the reading column's text grows, centred on wider panes. */
internal val READING_COLUMN_MAX_WIDTH = 680.dp

/**
 * The bundle is rebuilt only when controller, ink, registry, selection or figures change; a
 * rebuild replaces the old tools, including any band or stroke they held. The mapper gets lambdas
 * rather than values, so each mapping call reads the current selection.column, items by id and
 * sources.
 */
@Composable
internal fun rememberReadingColumnTools(
    controller: ReaderController?,
    ink: ReadingInkController?,
    column: ReadingColumnState,
    registry: ReadingTextRegistry,
    selection: ReadingColumnSelectionState,
    figures: ReadingFigureSource,
): ReadingColumnTools = remember(controller, ink, registry, selection, figures) {
    ReadingColumnTools(
        controller = controller,
        input = ReadingColumnInput(controller, ink),
        mapper =
            ReadingPdfMapper(
                registry = registry,
                column = { selection.column },
                items = { column.itemsById },
                sources = { column.sources },
                figureRegion = figures::imageBox,
            ),
    )
}

/**
 * Attaches every reading-column gesture to the receiver and wires their results back into tools,
 * the controller and the document; the returned modifier must be applied to the column itself,
 * because onPlaced records that node's coordinates.
 */
@Composable
internal fun Modifier.readingColumnGestures(
    tools: ReadingColumnTools,
    document: OpenPdfDocument,
    column: ReadingColumnState,
    listState: LazyListState,
    scope: CoroutineScope,
    textScale: ReadingScaleState,
    selection: ReadingColumnSelectionState,
    registry: ReadingTextRegistry,
): Modifier {
    val density = LocalDensity.current.density
    // Touch tolerance in pixels, 20 dp scaled by density; at density 2.75 this is 55 px. The same
    // value is used to draw the live marker stroke and to finish it.
    val slop = 20f * density
    val controller = tools.controller
    // Nesting is fixed by this order. The pinch handler is the outermost and selection the
    // innermost.
    return this
        .readingPinch(listState, scope, scale = { textScale.scale }, onScale = textScale::set)
        .onPlaced { selection.column = it }
        .readingSweepBand { tools.sweepBand }
        // the marker colour follows the palette selection at the time the stroke is drawn
        .readingMarkerStroke({ tools.markerStroke }, { Color(ReaderPalette.argbOf(ReaderPalette.markerRgb(controller?.selectedPaletteIndex))) }, slop)
        .readingHighlightPen(
            input = tools.input,
            onLive = { tools.markerStroke = it },
            onStroke = { points ->
                val placed = selection.column
                val blocks = column.items
                val sources = column.sources
                if (controller != null && placed != null && blocks != null) {
                    // Placement, items and sources are read once when the stroke ends and passed
                    // along. The stroke is dropped when there is no controller, the column has not
                    // been placed or no items are loaded yet.
                    scope.launch {
                        // Finishing runs in the caller's scope, so it can continue after this
                        // callback returns.
                        finishMarkerStroke(points, slop, density, registry, placed, blocks, sources, tools, document, controller)
                    }
                }
            },
        )
        .readingAnnotationTools(
            input = tools.input,
            onBand = { tools.sweepBand = it },
            onTap = { at ->
                val point = tools.mapper.pdfPoint(at)
                if (controller != null && point != null) controller.placeReadingSticky(point.page - 1, point.x, point.y)
            },
            onSweep = { start, end ->
                if (controller != null) commitReadingSweep(tools.mapper, controller, start, end, 60f * density)
            },
        )
        .readingColumnSelection(selection, listState, scope, tools.input)
}

// Reflow reader list: one lazy row per structural block, keyed by block id, followed by a
// progress row while the document is still only partially parsed.
@Suppress("LongMethod", "LongParameterList")
@Composable
internal fun ReadingColumnList(
    column: ReadingColumnState,
    items: List<ReadingItem>,
    listState: LazyListState,
    scale: Float,
    env: ReadingRowEnv,
    controller: ReaderController?,
    selection: ReadingColumnSelectionState,
    search: ReadingSearchState,
    links: Map<String, List<ReadingInlineLink>>,
    annotations: List<StoredHighlight>,
    contentPadding: PaddingValues,
    modifier: Modifier,
    readAloud: ReadAloudController? = null,
    tintedItemId: String? = null,
    translation: ReadingTranslationState? = null,
    translationThermalPause: Boolean = false,
    columnOffset: Density.() -> IntOffset = { IntOffset.Zero },
) {
    // Read once per composition; rows look their source blocks up by id.
    val sources = column.sources
    // Resolved once here and shared by every row instead of being looked up per row.
    val aiLabel = rememberTranslationAILabel()
    LazyColumn(
        modifier = modifier,
        state = listState,
        contentPadding = contentPadding,
    ) {
        // Rows are keyed by block id, so ids must be unique and must not equal "__parsing_rest".
        // Stable keys let a row keep its state when its position shifts. A row's search hits are
        // looked up by its index i, so they must count in the same positions as items.
        val row = ReadingColumnListItemContent(
            items, columnOffset, env, tintedItemId, readAloud, controller, sources, annotations, scale,
            selection, search, links, items, translation, translationThermalPause, aiLabel,
        )
        // Each row composes through the shared row content with its index. The key function reads
        // ReadingItem.id, which drives the stable-key behaviour described above.
        items(
            count = items.size,
            key = ItemKeyFunction({ _, item -> (item as ReadingItem).id }, items),
            contentType = ItemPlaceholder(items),
        ) { i -> row.invoke(this, i) }
        // While parsing is incomplete, a trailing progress row is appended. It disappears on the
        // first composition where partial is false.
        if (column.partial) {
            item(key = "__parsing_rest") {
                // Offset by the same columnOffset as the block rows, so the indicator follows the
                // column when it is shifted.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .offset(columnOffset)
                        .padding(vertical = 24.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner is fixed at 18 dp. The label beside it is spaced 12 dp from it.
                    CircularProgressIndicator(Modifier.size(18.dp))
                    Text(
                        stringResource(R.string.reading_parsing_rest),
                        Modifier.padding(start = 12.dp),
                    )
                }
            }
        }
    }
}
