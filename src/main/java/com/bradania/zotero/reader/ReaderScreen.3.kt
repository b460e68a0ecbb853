package com.bradania.zotero.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reading.ReadingFigureSource
import com.bradania.zotero.reading.ReadingScreen
import com.bradania.zotero.reading.ReadingThemeCapture

private fun readCitedText(state: MutableState<String?>): String? = state.value

private fun selectCitedTitle(
    scholarlyExportState: MutableState<String?>,
    select: (String) -> Unit,
    title: String,
) {
    // Clear the cited text before handing the title on.
    updateCitedText(scholarlyExportState, null)
    select(title)
}

// Finds the figure on the given 1-based page whose caption starts like the expected one.
internal fun findFigureEntry(
    structure: ReaderStructure,
    pageNumber: Int,
    expectedCaption: String?,
): ReaderStructure.FigureEntry? = structure.figureEntries?.firstOrNull {
    // pageNumber is 1-based and pageIndex is 0-based, so page 3 matches pageIndex 2. A null
    // caption never matches, only the first 40 characters are compared, and the first hit wins.
    it.pageIndex == pageNumber - 1 && expectedCaption != null &&
        it.caption.take(40) == expectedCaption.take(40)
}

@Composable
private fun ReadingContent(
    document: OpenPdfDocument,
    readerState: ReaderController,
    figureSource: ReadingFigureSource,
    manuscriptMenuOpen: Boolean,
    manuscriptDropTargetActive: Boolean,
    readerStructure: ReaderStructure?,
    citedText: MutableState<String?>,
    readingThemes: ReaderThemes,
    readingMenuVisible: Boolean,
    manuscript: ReaderManuscript,
    manuscriptHasCandidates: Boolean,
    workspace: ReaderWorkspace,
    modifier: Modifier,
) {
    val readingFileId = readerState.readingFileId
    // The loader is rebuilt only when the structure changes. A null structure makes it yield null.
    val loader = remember(readerStructure) { suspend { readerStructure?.readingLayout() } }
    // Keyed on the state holder, so the callback stays the same across recompositions that keep
    // that holder.
    val onReaderLookup = remember(citedText) {
        { title: String ->
            updateCitedText(citedText, title)
            Analytics.featureUsed(Analytics.Feature.CITATION_CARD, surface = Analytics.Surface.READING)
        }
    }
    // Rebuilt only when the themes or the controller change.
    val onReadingSelection = remember(readingThemes, readerState) {
        { selection: ReadingThemeCapture -> readingThemes.sendReadingSelection(readerState, selection) }
    }
    val onReadingMarkup = remember(readingThemes, readerState) {
        { highlight: StoredHighlight -> readingThemes.sendReadingMarkup(readerState, highlight) }
    }
    val onToggleTheme = remember(readingThemes) { { readingThemes.toggle() } }
    val manuscriptMenu = manuscript.menu(manuscriptHasCandidates)
    // The swap callback exists only while a split is active, or while a side controller is present
    // and the drop target is active. Otherwise null is passed.
    val onSwapReadingSplit = if (
        (workspace.citedBeside.controller != null && manuscriptDropTargetActive) || readerState.readingSplit
    ) remember {
        { swapReadingSplit(ReorderInput.MENU) }
    } else {
        null
    }
    val onCloseReadingMode = remember(readerState) { { readerState.closeReadingMode() } }

    ReadingScreen(
        document = document,
        fileId = readingFileId,
        readerState = readerState,
        figureSource = figureSource,
        manuscriptMenuOpen = manuscriptMenuOpen,
        manuscriptDropTargetActive = manuscriptDropTargetActive,
        loadLayout = loader,
        onLookupArticle = onReaderLookup,
        onReadingSelection = onReadingSelection,
        onReadingMarkup = onReadingMarkup,
        onToggleTheme = onToggleTheme,
        readingMenuVisible = readingMenuVisible,
        manuscriptMenu = manuscriptMenu,
        onSwapSplit = onSwapReadingSplit,
        modifier = modifier,
        onCloseReadingMode = onCloseReadingMode,
    )
}
