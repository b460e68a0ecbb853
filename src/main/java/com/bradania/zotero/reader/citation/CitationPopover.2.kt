package com.bradania.zotero.reader.citation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.bradania.zotero.reader.CitedPaperOpener
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.reader.ReaderWorkspace
import com.bradania.zotero.reading.citation.ReferenceCitationPresentation

/**
 * Renders the controller's current [CitationPopover] anchored to its in-text marker and routes the
 * actions chosen inside it: pinning a figure ([onPin]), jumping to the cited passage, opening the
 * referenced paper ([opener]) and searching the library ([onSearch]).
 *
 * Dismiss requests from the popup go to [ReaderCitations.dismiss]. The popup is focusable so it
 * receives key events.
 */
@Composable
fun CitationPopoverHost(
    controller: ReaderController,
    onPin: ((captionBlockId: String) -> Unit)?,
    opener: CitedPaperOpener?,
    onSearch: ((query: String) -> Unit)?,
) {
    val coordinator = controller.citations
    // With no popover the host renders nothing. Returning here, before any remember call, keeps
    // the popup out of composition entirely.
    val popover = coordinator.popover ?: return

    val density = LocalDensity.current
    val popupWidth = 320
    val popupMaxHeight = 260
    // The margins are converted to pixels here, and the remember below is keyed on them, so a
    // density change recomputes the anchored position.
    val anchorMarginPx = with(density) { 6.dp.roundToPx() }
    val minimumEdgePaddingPx = with(density) { 8.dp.roundToPx() }
    val position = remember(popover.anchor, anchorMarginPx, minimumEdgePaddingPx) {
        AnchoredPopoverPosition(popover.anchor, anchorMarginPx, minimumEdgePaddingPx)
    }
    // Remembered so the popup does not receive a new dismiss callback on every recomposition.
    val onDismissRequest: () -> Unit = remember(coordinator) { { coordinator.dismiss() } }
    Popup(
        popupPositionProvider = position,
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(focusable = true),
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 3.dp,
            shadowElevation = 6.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            when (popover) {
                is CitationPopover.Figure -> {
                    // The pin action is offered only when a pin handler exists and the popover is
                    // not a note. Otherwise the button is hidden.
                    val pin = if (onPin != null && !popover.isNote) {
                        // Keyed on popover so the lambda captures the current captionBlockId
                        // rather than a stale one.
                        remember(coordinator, onPin, popover) {
                            {
                                coordinator.dismiss()
                                onPin(popover.captionBlockId)
                            }
                        }
                    } else {
                        null
                    }
                    // Dismiss first; the jump only happens when the target position is known.
                    val jump = remember(coordinator, popover, controller) {
                        {
                            coordinator.dismiss()
                            val pageIndex = popover.targetPageIndex
                            val y = popover.targetTop
                            // If either the page index or the top is null, the action only closes
                            // the popover.
                            if (pageIndex != null && y != null) {
                                controller.revealCitationTarget(pageIndex, y)
                            }
                        }
                    }
                    CitationMentionPreview(popover, onPin = pin, onJump = jump)
                }
                is CitationPopover.Reference -> {
                    val label = popover.label
                    // Keyed on popover so a new reference gets a presentation loader for its own
                    // label and targetBlockId.
                    val presentation: suspend () -> ReferenceCitationPresentation = remember(coordinator, popover) {
                        suspend { coordinator.presentation(popover.label, popover.targetBlockId) }
                    }
                    val armedOpener = if (opener != null) {
                        // Remembered per coordinator so alsoOnOpened receives the same dismiss
                        // callback on every recomposition.
                        val dismiss = remember(coordinator) { { coordinator.dismiss() } }
                        opener.alsoOnOpened(dismiss)
                    } else {
                        null
                    }
                    // Without onSearch there is no search action. With it, the popover closes
                    // before the query is handed on.
                    val search = onSearch?.let { openSearch ->
                        remember(coordinator, openSearch) {
                            { query: String ->
                                coordinator.dismiss()
                                openSearch(query)
                            }
                        }
                    }
                    ReferenceCitationPreview(
                        label = label,
                        presentation = presentation,
                        onOpenPaper = armedOpener,
                        onSearchLibrary = search,
                        modifier = Modifier
                            .width(popupWidth.dp)
                            .heightIn(max = popupMaxHeight.dp),
                    )
                }
            }
        }
    }
}

@Composable
fun WorkspaceCitationPopovers(
    workspace: ReaderWorkspace,
    pinAvailable: Boolean,
    opener: CitedPaperOpener?,
    onSearch: ((query: String) -> Unit)?,
) {
    // key(controller) ties each host's remembered callbacks and popup to its controller rather
    // than to its slot in the list, so adding, removing or reordering controllers leaves the other
    // popovers untouched.
    for (controller in workspace.controllers) {
        key(controller) {
            val pin = if (pinAvailable) {
                // Pinning is routed to the controller that owns the popover, not to a shared
                // target.
                remember(controller) { { captionBlockId: String -> controller.pinFigure(captionBlockId) } }
            } else {
                null
            }
            CitationPopoverHost(controller, pin, opener, onSearch)
        }
    }
}

@Composable
private fun CitationMentionPreview(
    figure: CitationPopover.Figure,
    onPin: (() -> Unit)?,
    onJump: () -> Unit,
) {
    // The 260 dp cap matches the reference popup's maximum height. Content taller than that
    // scrolls instead of growing the popup.
    Column(
        modifier = Modifier
            .width(300.dp)
            .heightIn(min = 64.dp, max = 260.dp)
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(figure.label, style = MaterialTheme.typography.titleMedium)
        // A blank caption is treated like a missing one, so no empty text line is drawn.
        val caption = figure.captionText?.takeIf { it.isNotBlank() }
        if (caption != null) {
            Text(
                text = caption,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 5,
                overflow = TextOverflow.Ellipsis,
            )
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (onPin != null) {
                FilledTonalButton(
                    onClick = onPin,
                    contentPadding = SMALL_BUTTON_PADDING,
                ) {
                    PinButtonLabel()
                }
            }
            // Hidden unless canJump. The jump callback still checks the target page and top
            // itself.
            if (figure.canJump) {
                OutlinedButton(
                    onClick = onJump,
                    contentPadding = SMALL_BUTTON_PADDING,
                ) {
                    JumpButtonLabel()
                }
            }
        }
    }
}

val SMALL_BUTTON_PADDING = PaddingValues(
    start = 12.dp,
    top = 6.dp,
    end = 14.dp,
    bottom = 6.dp,
)
