package com.bradania.zotero.reader

import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.companion.ManuscriptPreview
import com.bradania.zotero.themes.ThemeColumn
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.FoldRect
import kotlin.math.roundToInt

// Lays out the reading split (main page plus cited paper or second reader page) and the
// optional figure, theme, manuscript and sidebar panels.
@Composable
private fun ReaderScreenContent(
    workspace: ReaderWorkspace,
    host: ReaderHost,
    controller: ReaderController,
    themes: ReaderThemes,
    reorder: ReaderRowReorder,
    export: PaperExport,
    manuscript: ReaderManuscript,
    paperController: ReaderController,
    state: ReorderRowState,
    boundsState: MutableState<FoldRect?>,
    showSidebar: Boolean,
    showTheme: Boolean,
    citedPaper: Boolean,
    showManuscript: Boolean,
    showFigure: Boolean,
    preview: ManuscriptPreview?,
    availableWidth: Dp,
    splitWidth: Dp?,
    panelSize: Dp,
    sideBandVisible: Boolean,
    onSideBandPrimary: () -> Unit,
    onSideBandSecondary: () -> Unit,
    mainContent: @Composable (Modifier) -> Unit,
) {
    // Chooses which side of the split holds the main page.
    val splitSwapped = AppPrefs.readingSplitSwapped
    // An explicit splitWidth always wins. Otherwise a width is derived only for a cited paper or a
    // wide enough window, e.g. 1000dp gives max(320, 420) = 420dp, and a cited paper at 600dp gets
    // the 320dp floor; below 760dp without a cited paper it stays null.
    val effectiveSplitWidth = splitWidth
        ?: if (citedPaper || availableWidth >= READING_SPLIT_RATIO_MIN_WIDTH) {
            maxOf(320.dp, availableWidth * 0.42f)
        } else {
            null
        }

    ReadingSplitRow(
        swapped = splitSwapped,
        state = state,
        splitWidth = effectiveSplitWidth,
        mainModifier =
            Modifier
                .layoutId(ReaderSection.MAIN)
                .onGloballyPositioned { coords ->
                    val bounds = coords.boundsInWindow()
                    // Window bounds arrive as floats and are rounded to whole pixels, so sub-pixel
                    // jitter that rounds the same yields an equal rect.
                    val rect =
                        FoldRect(
                            bounds.left.roundToInt(),
                            bounds.top.roundToInt(),
                            bounds.right.roundToInt(),
                            bounds.bottom.roundToInt(),
                        )
                    // Writes only when the rounded bounds differ, so layout passes that report the
                    // same position don't store a new value for readers of boundsState.
                    if (boundsState.value != rect) boundsState.value = rect
                },
        mainSlot = { mainContent(it) },
        secondarySlot =
            if (citedPaper) {
                { cited ->
                    CitedPaperPane(
                        workspace = workspace,
                        host = host,
                        published = paperController,
                        modifier = cited,
                        sideBand =
                            ReadingSideBand(
                                heading =
                                    paperController.paper?.let { p ->
                                        p.title.ifBlank { p.fileId }
                                    }.orEmpty(),
                                visible = sideBandVisible,
                                onPrimary = onSideBandPrimary,
                                onSecondary = onSideBandSecondary,
                            ),
                    )
                }
            } else if (controller.readingSplit) {
                { reader ->
                    ReaderPageArea(
                        workspace = workspace,
                        host = host,
                        modifier = reader,
                        themes = themes,
                        export = export,
                        manuscript = manuscript,
                        cited = false,
                        sideBand =
                            ReadingSideBand(
                                heading = stringResource(R.string.reader_pane_body),
                                visible = sideBandVisible,
                                onPrimary = onSideBandPrimary,
                                onSecondary = onSideBandSecondary,
                            ),
                    )
                }
            } else {
                // A cited paper takes precedence over the reading split; with neither, the row
                // gets no secondary slot.
                null
            },
    )

    if (showFigure) {
        ReorderablePanel(ReaderSection.FIGURE, stringResource(R.string.figure_slot_toggle), reorder, panelSize, Modifier.layoutId(ReaderSection.FIGURE).statusBarsPadding()) {
            ReaderFigureSlot(controller, it, panelSize)
        }
    }
    if (showTheme) {
        ReorderablePanel(ReaderSection.THEME, stringResource(R.string.themes_none), reorder, panelSize, Modifier.layoutId(ReaderSection.THEME).statusBarsPadding()) {
            ThemeColumn(themes.themeHost, panelSize, themes::closeColumn, it)
        }
    }
    // The panel title comes from the preview, so the flag alone is not enough to show it.
    if (showManuscript && preview != null) {
        ReorderablePanel(
            ReaderSection.MANUSCRIPT,
            preview.displayName,
            reorder,
            panelSize,
            Modifier.layoutId(ReaderSection.MANUSCRIPT).statusBarsPadding(),
        ) {
            manuscriptPanelContent(preview, panelSize, manuscript, this, it)
        }
    }
    if (showSidebar) {
        // The sidebar uses its own fixed width rather than the shared panelSize.
        ReorderablePanel(ReaderSection.SIDEBAR, stringResource(R.string.library_sidebar_toggle), reorder, READING_SIDEBAR_WIDTH, Modifier.layoutId(ReaderSection.SIDEBAR).statusBarsPadding()) {
            ReaderSidebar(controller, it)
        }
    }

}

private val READING_SIDEBAR_WIDTH = 300.dp

/**
 * Below this width the split width is derived only when a cited paper is open.
 */
private val READING_SPLIT_RATIO_MIN_WIDTH = 760.dp
