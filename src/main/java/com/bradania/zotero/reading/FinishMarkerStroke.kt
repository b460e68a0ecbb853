/*
 * Converts the points of a finished marker stroke into highlight markups. It uses the text
 * registry, the layout coordinates, the items, the source text, the tools' mapper and the open
 * document, then passes the result to the controller.
 */
package com.bradania.zotero.reading

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.ReaderController

/**
 * Turns a finished marker stroke into highlight markups and hands them to the controller.
 */
internal suspend fun finishMarkerStroke(
    points: List<Offset>,
    markerWidthPx: Float,
    density: Float,
    registry: ReadingTextRegistry,
    textCoordinates: LayoutCoordinates,
    items: List<ReadingItem>,
    sourceText: Map<String, SourceBlock>,
    tools: ReadingColumnTools,
    document: OpenPdfDocument,
    controller: ReaderController,
) {
    // The markups are fully built before the controller receives them, in one call.
    controller.finishReadingMarkerStroke(
        readingHighlightMarkups(
            points,
            markerWidthPx,
            density,
            registry,
            textCoordinates,
            items,
            sourceText,
            tools.mapper,
            document,
        ),
    )
}
