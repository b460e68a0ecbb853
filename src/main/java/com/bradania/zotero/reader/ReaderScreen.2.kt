package com.bradania.zotero.reader

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.manuscript.ManuscriptDropState
import com.bradania.zotero.manuscript.ManuscriptDropOverlay
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reading.ReadingCitationSheet
import com.bradania.zotero.reading.ReadingFigureSource
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.FoldRect
import com.bradania.zotero.ui.FoldSplit
import com.bradania.zotero.ui.rememberFoldPosture

/**
 * At or above this box width the trailing column (figure, theme or manuscript) may be shown and
 * figure clicks are handled.
 */
private val READING_SLOT_MIN_WIDTH = 720.dp

/**
 * Content of the reader's box: decides the trailing column and the sidebar from the
 * available width, then lays out the citation sheet, the section row, the guide layer,
 * the sticky notes and the manuscript drop overlay. Children are painted in order.
 */
@Composable
private fun readerBoxContent(controller: ReaderController, themes: ReaderThemes, workspace: ReaderWorkspace, host: ReaderHost?, manuscript: ReaderManuscript, state: ManuscriptDropState, document: OpenPdfDocument, export: PaperExport, boxWithConstraints: BoxWithConstraintsScope) {
                // The trailing column and the sidebar are decided from the box width.
                val columnFits = boxWithConstraints.maxWidth >= READING_SLOT_MIN_WIDTH
                // Stored on themes each composition, ahead of resolve.
                themes.readerWidth = boxWithConstraints.maxWidth
                themes.columnFits = columnFits
                val themeResolved = themes.resolve(controller, columnFits)
                val isFigure = themeResolved is ReaderTrailingColumn.Figure
                val isTheme = themeResolved == ReaderTrailingColumn.Theme
                val isManuscript = themeResolved == ReaderTrailingColumn.Manuscript

                val figureSlotWidth = figureSlotWidth(boxWithConstraints.maxWidth)
                // The sidebar fits only if the text keeps its minimum width beside it.
                val sidebarFits = (boxWithConstraints.maxWidth -
                    (if (isFigure || isTheme || isManuscript) figureSlotWidth else 0.dp) -
                    READING_SIDEBAR_WIDTH) >= READING_TEXT_MIN_WIDTH
                // A sidebar that fits still stays hidden unless the controller has it visible.
                val showSidebar = sidebarFits && controller.sidebarVisible
        // Title of the citation whose sheet is shown; null while no sheet is open.
        var citedText by remember(controller) {
            // Keyed on controller, so a new controller starts with no sheet open.
            mutableStateOf<String?>(null)
        }
        val rememberOpenCited = rememberCitedPaperOpener(workspace, host)
        val structure = controller.structure
        // Keyed on columnFits so the source is rebuilt when the width crosses the threshold. Below
        // it onImageClick is null and images cannot be pinned.
        val figureSource = remember(controller, columnFits) {
            ReadingFigureSource(
                figuresOnPage = { pageIndex, caption -> structure.figuresOnPage(pageIndex, caption) },
                captionFor = { pageIndex, caption -> structure.captionFor(pageIndex, caption) },
                pageHasFigures = { pageIndex -> structure.pageHasFigures(pageIndex) },
                renderFigure = { pageIndex, caption, widthPx -> structure.renderFigure(pageIndex, caption, widthPx) },
                onImageClick = if (!columnFits) null else { item ->
                    val entry =
                        figureEntryFor(structure, item.sourcePage, item.captionText ?: item.text)
                            ?: structure.figureEntries
                                ?.firstOrNull { it.pageIndex == item.sourcePage - 1 }
                    // The entry is looked up by caption first, then as the first entry whose
                    // pageIndex equals sourcePage minus one. With no match the click does nothing.
                    if (entry != null) {
                        themes.figurePinned()
                        controller.pinFigure(entry.id)
                        // Pinning a figure counts as using both figure hints.
                        HintCenter.featureUsed(HintId.READING_MODE_FIGURES)
                        HintCenter.featureUsed(HintId.FIGURE_PANEL)
                    }
                },
                cropBounds = { pageIndex, catalogCaption ->
                    figureEntryFor(structure, pageIndex, catalogCaption)
                        ?.let(structure::figureCropBounds)
                },
                onExportAction = {
                        action, entry ->
                    controller.figureExport.perform(action, entry)
                },
            )
        }
        val figureSheet: @Composable (Modifier) -> Unit = { modifier ->
            citationSheetContent(modifier, document, controller, figureSource, sidebarFits, columnFits, structure, { citedText = it }, themes, isTheme, manuscript, isManuscript, workspace)
        }
        // The effect is keyed on Unit, so the hint is recorded once each time the sheet enters
        // composition. Switching from one title straight to another does not record it again.
        citedText?.let { query ->
            LaunchedEffect(Unit) {
                HintCenter.featureUsed(HintId.CITED_PAPER)
            }
            // Rebuilt per query so the lookup asks for the title currently shown.
            val onOpenCited = remember(controller, query) {
                suspend { controller.citedLookup(query) }
            }
            ReadingCitationSheet(
                title = query,
                onOpenCited = onOpenCited,
                onRequestOpen = rememberOpenCited.alsoOnOpened { citedText = null },
                onSearchLibrary = host?.onSearchLibrary?.let { onSearch ->
                    { title: String -> citedText = null; onSearch(title) }
                },
                onDismiss = { citedText = null },
            )
        }
        // Releases the cited-beside pane when this content leaves composition.
        DisposableEffect(workspace) {
            onDispose {
                workspace.citedBeside.close()
            }
        }
        val citedController = workspace.citedBeside.controller
        // The same widths as the sidebar check, except the sidebar counts only when shown. A
        // 1000dp box with a shown sidebar and no trailing column leaves 700dp.
        val freeWidth = boxWithConstraints.maxWidth -
            (if (isFigure || isManuscript || isTheme) figureSlotWidth else 0.dp) -
            (if (showSidebar) READING_SIDEBAR_WIDTH else 0.dp)
        // The panes shown in the section row.
        val preview = manuscript.preview
        val order = ReaderSectionOrder.decode(
            AppPrefs.readerSectionOrder,
            ReaderSectionOrder.READING_DEFAULT,
        )
        // MAIN is always declared; other sections join only when their pane is actually shown.
        val declared = buildSet {
            add(ReaderSection.MAIN)
            if (isFigure) add(ReaderSection.FIGURE)
            if (isTheme) add(ReaderSection.THEME)
            // The manuscript pane is declared only when a preview exists, even if the manuscript
            // column was resolved.
            if (isManuscript && preview != null) add(ReaderSection.MANUSCRIPT)
            if (showSidebar) add(ReaderSection.SIDEBAR)
        }
        val rowReorder = rememberReorderRowState<ReaderSection>()
        val orderState = ReaderRowReorder(order, declared, rowReorder)
        val paneReorder = rememberReorderRowState<ReadingFace>()
        val draggingFace = paneReorder.dragging == ReadingFace.SIDE
        // Remembered without keys because the stored orientation is read from AppPrefs at each
        // drop, not captured.
        val onDropOrder = remember {
            { faces: List<ReadingFace> ->
                // Swap only when the dropped order disagrees with the stored orientation,
                // so re-dropping the current order changes nothing.
                val swapped = (faces.first() == ReadingFace.SIDE) != AppPrefs.readingSplitSwapped
                if (swapped) swapReadingSplit(ReorderInput.DRAG)
            }
        }
        val onDragSide = rememberRowDragCallbacks(paneReorder, ReadingFace.SIDE, onDrop = onDropOrder)
        // Accessibility action that swaps the reading split.
        val onSwapReadingPanes = remember { { swapReadingSplit(ReorderInput.ACCESSIBILITY) } }
        // Folding needs both a cited-beside controller and room for the trailing column.
        val foldEnabled = citedController != null && columnFits
        val foldPosture by rememberFoldPosture()
        // Fold rectangle shared with the section row; while it is null no side width is derived.
        val foldRectState = remember { mutableStateOf<FoldRect?>(null) }
        val density = LocalDensity.current
        // Width of the side face when a fold splits the screen; null without a usable fold.
        val foldRect = foldRectState.value
        val sideDp = foldRect?.let { rect ->
            val settleCap = with(density) { 160.dp.roundToPx() }
            FoldSplit.resolve(rect, foldPosture, settleCap)?.let { divider ->
                with(density) { FoldSplit.sideWidthPx(rect, divider, AppPrefs.readingSplitSwapped).toDp() }
            }
        }
        ReaderSectionRow(order = orderState.order, declared = orderState.state, modifier = Modifier.fillMaxSize(),) {
            sectionRowContent(paneReorder, sideDp, foldEnabled, freeWidth, controller, isFigure, orderState, figureSlotWidth, isTheme, isManuscript, preview, showSidebar, foldRectState, figureSheet, citedController, draggingFace, onDragSide, onSwapReadingPanes, workspace, host, themes, export, manuscript)
        }
        // Pinning from the guide layer also opens the figure slot.
        val onGuidePinImage = remember(themes, controller) {
            { -> themes.figurePinned(); controller.structure.figureSlotVisible = true }
        }
        ReadingGuideLayer(
            boxScope = boxWithConstraints,
            controller = controller,
            host = host,
            onPinImage = onGuidePinImage,
            showTargetGuides = false,
        )
        // Painted after the guide layer and the pane row, so the notes sit above both.
        StickyNotePanels(controller = controller, containerWidth = boxWithConstraints.maxWidth, containerHeight = boxWithConstraints.maxHeight)
        // Drop target for adding a paper to the manuscript, above the panes.
        ManuscriptDropOverlay(state)
}

private val READING_SIDEBAR_WIDTH = 300.dp

/**
 * With no trailing column the sidebar fits from a 700dp box, since 700 - 300 = 400. At 690dp only
 * 390dp would remain, so the sidebar is hidden even when sidebarVisible is set.
 */
private val READING_TEXT_MIN_WIDTH = 400.dp
