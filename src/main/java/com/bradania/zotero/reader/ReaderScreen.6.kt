package com.bradania.zotero.reader

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.comparisons.minOf

/** Width of the page slice kept visible beside an open side panel. */
private val PANEL_PEEK_WIDTH = 56.dp

/**
 * The scrim and the side panel (sidebar or figure slot) floating over the page.
 */
@Composable
private fun PanelsOverPage(
    scope: BoxScope,
    controller: ReaderController,
    slotVisible: Boolean,
    paneWidth: Dp,
) {
    // Closes the sidebar if it is open, otherwise hides the figure slot.
    val dismiss = {
        if (controller.sidebarVisible) {
            controller.sidebarVisible = false
        } else {
            controller.structure.setFigureSlotVisible(false)
        }
    }
    // Back follows the same order as a scrim tap, one panel per press.
    BackHandler(onBack = dismiss)
    // Tapping the scrim dismisses the open panel.
    val dismissSource = remember { MutableInteractionSource() }
    // Drawn before the panel so the panel sits above the scrim. With indication null, a tap
    // anywhere on the page shows no ripple.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.32f))
            .clickable(interactionSource = dismissSource, indication = null, onClick = dismiss),
    )
    // align needs the BoxScope, so it comes from the passed scope. The bar paddings keep the panel
    // clear of the system bars.
    val gutter = with(scope) { Modifier.align(Alignment.CenterEnd) }.statusBarsPadding().navigationBarsPadding()
    // Cap the panel so a slice of the page stays in sight beside it.
    val panelWidth = minOf(320.dp, paneWidth - PANEL_PEEK_WIDTH)
    when {
        // The sidebar is checked first, so if both panels are set only the sidebar shows; this
        // matches dismiss, which closes the sidebar before it hides the figure slot.
        controller.sidebarVisible -> ReaderSidebar(controller, gutter.then(Modifier), panelWidth) {
            controller.sidebarVisible = false
        }
        slotVisible -> ReaderFigureSlot(controller, gutter.then(Modifier), panelWidth)
    }
}

@Composable
private fun ReaderPageArea(
    workspace: ReaderWorkspace,
    host: ReaderHost,
    modifier: Modifier,
    themes: ReaderThemes,
    export: PaperExport,
    manuscript: ReaderManuscript,
    noteOverlays: Boolean = true,
    readingSide: ReadingSideBand? = null,
) {
    val active = workspace.active
    // remember keeps one instance across recompositions.
    val glass = remember { FingersOnGlass() }
    // Tracks the fingers touching the whole page area.
    BoxWithConstraints(modifier.fillMaxSize().countFingers(glass)) {
    }
}
