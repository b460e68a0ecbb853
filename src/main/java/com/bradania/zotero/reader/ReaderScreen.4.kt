package com.bradania.zotero.reader

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.companion.ManuscriptPreview
import com.bradania.zotero.manuscript.ManuscriptColumn
import com.bradania.zotero.manuscript.ManuscriptDropOverlay
import com.bradania.zotero.manuscript.ManuscriptDropState
import com.bradania.zotero.themes.ThemeColumn
import com.bradania.zotero.ui.AppPrefs

// Below this width the reader uses the compact layout.
private val COMPACT_PANE_WIDTH = 640.dp
private val FIGURE_SLOT_WIDTH = 320.dp
private val READING_SIDEBAR_WIDTH = 300.dp

/**
 * Manuscript column panel: picks a manuscript or closes the column.
 */
@Composable
private fun manuscriptColumnPanel(
    preview: ManuscriptPreview,
    width: Dp,
    manuscript: ReaderManuscript,
    scope: ColumnScope,
    modifier: Modifier,
) {
    ManuscriptColumn(
        preview = preview,
        width = width,
        onOpenManuscript = { manuscript.pickManuscript() },
        onClose = { manuscript.closeColumn() },
        modifier = modifier,
    )
}

@Composable
fun ReaderScreenContent(
    modifier: Modifier,
    themes: ReaderThemes,
    controller: ReaderController,
    manuscript: ReaderManuscript,
    state: ManuscriptDropState,
    workspace: ReaderWorkspace,
    host: ReaderHost,
    export: PaperExport,
) {
    BoxWithConstraints(Modifier.fillMaxSize().then(modifier)) {
        // Exactly 640.dp counts as wide, because the check is strictly less-than.
        val compact = maxWidth < COMPACT_PANE_WIDTH

        // Tell the themes how wide the reader is and whether a trailing column fits,
        // then resolve which trailing column is active.
        themes.readerWidth = maxWidth
        // Both values are reassigned on every recomposition, before resolve runs, so they track
        // the current pane width.
        themes.columnFits = !compact
        val activeColumn = themes.resolve(controller, !compact)
        val themeActive = activeColumn == ReaderTrailingColumn.Theme
        val manuscriptActive = activeColumn == ReaderTrailingColumn.Manuscript
        // On compact panes the figure slot ignores the resolved trailing column and depends only
        // on figureSlotVisible, because it is drawn over the page.
        val figureActive =
            controller.structure.figureSlotVisible &&
                (compact || activeColumn is ReaderTrailingColumn.Figure)
        // The theme and manuscript panels share this width, while the figure slot and sidebar keep
        // their fixed widths.
        val slotWidth = figureSlotWidth(maxWidth)
        val manuscriptPreview = manuscript.preview
        val liveOrder = ReaderSectionOrder.decode(AppPrefs.readerSectionOrder, ReaderSectionOrder.PDF_DEFAULT)
        // Side sections only join the row on wide panes.
        val availableSections =
            buildSet {
                // MAIN is always in the set, so on compact panes the row holds only the page.
                add(ReaderSection.MAIN)
                if (!compact) {
                    if (figureActive) add(ReaderSection.FIGURE)
                    if (controller.sidebarVisible) add(ReaderSection.SIDEBAR)
                    if (themeActive) add(ReaderSection.THEME)
                    // The manuscript joins only with a preview, because its panel needs the
                    // preview's display name and content.
                    if (manuscriptActive && manuscriptPreview != null) add(ReaderSection.MANUSCRIPT)
                }
            }
        val rowState = rememberReorderRowState<ReaderSection>()
        // Each panel below is emitted only if its section is in stage.shown. Its layoutId must
        // match its section so the row can place it by stage.order.
        val stage = ReaderRowReorder(liveOrder, availableSections, rowState)
        val order = stage.shown
        ReaderSectionRow(stage.order, stage.state, Modifier.fillMaxSize()) {
            // The main page is always shown.
            ReaderPageArea(
                workspace,
                host,
                Modifier.layoutId(ReaderSection.MAIN),
                themes,
                export,
                manuscript,
            )
            if (ReaderSection.FIGURE in order) {
                ReorderablePanel(
                    ReaderSection.FIGURE,
                    stringResource(R.string.figure_slot_toggle),
                    stage,
                    FIGURE_SLOT_WIDTH,
                    Modifier
                        .layoutId(ReaderSection.FIGURE)
                        .statusBarsPadding(),
                ) { panelMod ->
                    ReaderFigureSlot(controller, panelMod, FIGURE_SLOT_WIDTH)
                }
            }
            if (ReaderSection.SIDEBAR in order) {
                ReorderablePanel(
                    ReaderSection.SIDEBAR,
                    stringResource(R.string.library_sidebar_toggle),
                    stage,
                    READING_SIDEBAR_WIDTH,
                    Modifier
                        .layoutId(ReaderSection.SIDEBAR)
                        .statusBarsPadding(),
                ) { panelMod ->
                    ReaderSidebar(
                        controller,
                        panelMod,
                        READING_SIDEBAR_WIDTH,
                    )
                }
            }
            if (ReaderSection.THEME in order) {
                ReorderablePanel(
                    ReaderSection.THEME,
                    stringResource(R.string.themes_none),
                    stage,
                    slotWidth,
                    Modifier
                        .layoutId(ReaderSection.THEME)
                        .statusBarsPadding(),
                ) { panelMod ->
                    ThemeColumn(themes.themeHost, slotWidth, themes::closeColumn, panelMod)
                }
            }
            // The null check is repeated here so manuscriptPreview smart-casts to non-null inside
            // the panel.
            if (ReaderSection.MANUSCRIPT in order && manuscriptPreview != null) {
                ReorderablePanel(
                    ReaderSection.MANUSCRIPT,
                    manuscriptPreview.displayName,
                    stage,
                    slotWidth,
                    Modifier
                        .layoutId(ReaderSection.MANUSCRIPT)
                        .statusBarsPadding(),
                ) { panelMod ->
                    manuscriptSectionPanel(manuscriptPreview, slotWidth, manuscript, this, panelMod)
                }
            }
        }

        // Compact: the figure slot and sidebar are drawn over the page instead of beside it.
        if (compact && (controller.sidebarVisible || figureActive)) {
            // This runs only on compact panes, where the row has no figure or sidebar sections.
            PanelsOverPage(this, controller, figureActive, maxWidth)
        }

        // These overlays are the last children of the box, so they draw above the row and the
        // compact panels.
        ManuscriptDropOverlay(state)
        ThemeOverlays(themes)
        ManuscriptOverlays(manuscript)
    }
}
