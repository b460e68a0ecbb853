/*
 * Describes the citation popover as a Figure or a Reference and renders it.
 * WorkspaceCitationPopovers composes one CitationPopoverHost per pane controller. Each host reads
 * controller.citations.popover and composes nothing while it is null; otherwise it opens a
 * focusable Popup positioned by AnchoredPopoverPosition. A Figure shows its caption with Pin and
 * Jump buttons. A Reference loads a ReferenceCitationPresentation asynchronously and lists each
 * entry with Open, fix and Search buttons, allowing one open attempt at a time. The pin, jump and
 * search handlers call coordinator.dismiss() before doing their work.
 */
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bradania.zotero.R
import com.bradania.zotero.reader.CitedPaper
import com.bradania.zotero.reader.CitedPaperOpener
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.reader.ReaderWorkspace
import com.bradania.zotero.reading.citation.ReferenceCitationPresentation
import kotlinx.coroutines.launch

/**
 * What the citation popover is showing: a figure/caption target or a bibliography reference.
 *
 * [anchor] positions the popover — see [PopoverAnchor].
 */
sealed class CitationPopover {
    abstract val label: String
    /**
     * Used as a remember key for the position provider, so a changed anchor value rebuilds the
     * placement.
     */
    abstract val anchor: PopoverAnchor

    /**
     * Data-class equality covers every field, so the remember blocks keyed on a Figure rebuild
     * their lambdas when any field changes.
     */
    data class Figure(
        override val label: String,
        override val anchor: PopoverAnchor,
        /** The caption block the reference points at. */
        val captionBlockId: String,
        val captionText: String?,
        /** The caption location, when known; both are needed to jump ([canJump]). */
        val targetPageIndex: Int?,
        val targetTop: Float?,
        /** The target block is a note, not a caption. */
        val isNote: Boolean = false,
    ) : CitationPopover() {
        /**
         * True only when both the page and the top are non-null; a known page with an unknown top
         * gives false, which hides the Jump button.
         */
        val canJump: Boolean get() = targetPageIndex != null && targetTop != null
    }

    /**
     * label and targetBlockId are both handed to coordinator.presentation to resolve the entries.
     */
    data class Reference(
        override val label: String,
        override val anchor: PopoverAnchor,
        /** The bibliography block this reference points at, if known. */
        val targetBlockId: String? = null,
    ) : CitationPopover()
}

/**
 * Renders the controller's current [CitationPopover] anchored to its in-text marker and routes the
 * actions chosen inside it: pinning a figure ([onPin]), jumping to the cited passage, opening the
 * referenced paper ([opener]) and searching the library ([onSearch]).
 *
 * Dismiss requests from the popup go to [ReaderCitations.dismiss]. The popup is focusable so it
 * receives key events.
 */
@Composable
internal fun CitationPopoverHost(
    controller: ReaderController,
    onPin: ((captionBlockId: String) -> Unit)?,
    opener: CitedPaperOpener?,
    onSearch: ((query: String) -> Unit)?,
) {
    val coordinator = controller.citations
    // Returns before the Popup is composed, so clearing the popover removes the popup entirely.
    val popover = coordinator.popover ?: return

    val density = LocalDensity.current
    // Sizes in dp applied only to the Reference card; the Figure card sets its own 300 dp width.
    val popupWidth = 320
    val popupMaxHeight = 260
    // Becomes the gap between the anchor and the popup; at density 2.5, 6 dp rounds to 15 px.
    val anchorMarginPx = with(density) { 6.dp.roundToPx() }
    // Becomes the window-edge margin for clamping; at density 2.5, 8 dp gives 20 px.
    val minimumEdgePaddingPx = with(density) { 8.dp.roundToPx() }
    // Keyed on the anchor and both pixel values, so the provider is rebuilt only when one of them
    // changes.
    val position = remember(popover.anchor, anchorMarginPx, minimumEdgePaddingPx) {
        AnchoredPopoverPosition(popover.anchor, anchorMarginPx, minimumEdgePaddingPx)
    }
    // Remembered so the popup does not receive a new dismiss callback on every recomposition.
    val onDismissRequest: () -> Unit = remember(coordinator) { { coordinator.dismiss() } }
    // Because the popup is focusable, back presses and outside taps reach onDismissRequest, with
    // Popup's default dismiss properties.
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
            // Exhaustive over the two sealed cases, so adding a case forces a new branch here.
            when (popover) {
                is CitationPopover.Figure -> {
                    // Pinning is offered only when a handler exists and the target is not a note;
                    // a null here hides the Pin button.
                    val pin = if (onPin != null && !popover.isNote) {
                        // Keyed on popover, so the lambda captures the current captionBlockId.
                        remember(coordinator, onPin, popover) {
                            {
                                // Dismisses before pinning, so the popover is closed by the time
                                // onPin runs.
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
                            if (pageIndex != null && y != null) {
                                // Receives the page index and top exactly as stored in the Figure.
                                controller.revealCitationTarget(pageIndex, y)
                            }
                        }
                    }
                    CitationMentionPreview(popover, onPin = pin, onJump = jump)
                }
                is CitationPopover.Reference -> {
                    val label = popover.label
                    // produceState in ReferenceCitationPreview is keyed on this lambda.
                    // Remembering it means loading restarts only when the coordinator or popover
                    // changes, not on every recomposition.
                    val presentation: suspend () -> ReferenceCitationPresentation = remember(coordinator, popover) {
                        suspend { coordinator.presentation(popover.label, popover.targetBlockId) }
                    }
                    // The remembered dismiss is passed to the opener's alsoOnOpened, and the
                    // result becomes the Open handler. Without an opener it is null and no Open
                    // button appears.
                    val armedOpener = if (opener != null) {
                        val dismiss = remember(coordinator) { { coordinator.dismiss() } }
                        opener.alsoOnOpened(dismiss)
                    } else {
                        null
                    }
                    // Wraps onSearch so the popover is dismissed before the search opens; null
                    // hides every Search button.
                    val search = onSearch?.let { openSearch ->
                        remember(coordinator, openSearch) {
                            { query: String ->
                                coordinator.dismiss()
                                openSearch(query)
                            }
                        }
                    }
                    // The card is fixed at 320 dp wide and capped at 260 dp tall, scrolling inside
                    // that height.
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

/** The citation popover of each of the [workspace]'s panes; [pinAvailable] offers pinning figures. */
@Composable
internal fun WorkspaceCitationPopovers(
    workspace: ReaderWorkspace,
    pinAvailable: Boolean,
    opener: CitedPaperOpener?,
    onSearch: ((query: String) -> Unit)?,
) {
    // Each pane gets its own host; opener and onSearch are shared by all of them.
    for (controller in workspace.controllers) {
        // key ties remembered lambdas to the controller's identity, so reordering or removing
        // panes never hands one pane's pin lambda to another.
        key(controller) {
            // pinFigure goes to this pane's controller; when pinAvailable is false, no host shows
            // a Pin button.
            val pin = if (pinAvailable) {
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
    // Height ranges from 64 to 260 dp and scrolls past that; padding is applied inside the scroll.
    Column(
        modifier = Modifier
            .width(300.dp)
            .heightIn(min = 64.dp, max = 260.dp)
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(figure.label, style = MaterialTheme.typography.titleMedium)
        // A blank caption counts as absent, so no empty text row is drawn.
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

        // FlowRow wraps the buttons onto a second row when they do not fit across 300 dp.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (onPin != null) {
                FilledTonalButton(
                    onClick = onPin,
                    contentPadding = SMALL_BUTTON_PADDING,
                    content = ComposableSingletonsCitationPopover.pinFigureLabel,
                )
            }
            // Follows canJump, so the jump lambda's own null check only guards its captured
            // values.
            if (figure.canJump) {
                OutlinedButton(
                    onClick = onJump,
                    contentPadding = SMALL_BUTTON_PADDING,
                    content = ComposableSingletonsCitationPopover.jumpLabel,
                )
            }
        }
    }
}

/**
 * Shared by every small button in both previews, with slightly more padding at the end (14 dp)
 * than at the start (12 dp).
 */
val SMALL_BUTTON_PADDING = PaddingValues(
    start = 12.dp,
    top = 6.dp,
    end = 14.dp,
    bottom = 6.dp,
)

/**
 * The card of a bibliography reference: each entry the [label] points at, whether the paper is
 * open, in the library (with Open, and the fixes a failed open offers) or not (with Search).
 */
@Composable
internal fun ReferenceCitationPreview(
    label: String,
    presentation: suspend () -> ReferenceCitationPresentation,
    onOpenPaper: CitedPaperOpener?,
    onSearchLibrary: ((query: String) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Starts as null and re-runs when presentation changes; null makes the card show the opening
    // text.
    val loaded by produceState<ReferenceCitationPresentation?>(null, presentation) { value = presentation() }
    // Open progress and the offered fixes; run consults canOpen before any attempt.
    var open by remember { mutableStateOf(ReferenceOpenState()) }
    // The last failure and the document it belongs to, used to place the error under the matching
    // entry.
    var failed by remember { mutableStateOf<CitedPaper.Fetch.Failed?>(null) }
    var failedDocumentId by remember { mutableStateOf<String?>(null) }
    // Launched attempts belong to the composition, so leaving it cancels them before the state is
    // updated.
    val scope = rememberCoroutineScope()
    // One open at a time; its failure, with the fixes it offers, shows under its entry.
    val run = { documentId: String, attempt: suspend () -> CitedPaper.Fetch.Failed? ->
        if (open.canOpen()) {
            // The state moves to started before the coroutine launches, so a second click in the
            // same frame is checked against it.
            open = open.started(documentId)
            scope.launch {
                // The attempt returns null on success.
                val failure = attempt()
                // Also set on success, so a null failure clears the error shown for the previous
                // attempt.
                failed = failure
                failedDocumentId = documentId
                // hint == true turns a null failure or null hint into false.
                open = open.finished(failure?.message, failure?.fix, failure?.alsoFix, failure?.hint == true)
            }
        }
    }
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(label, style = MaterialTheme.typography.titleMedium)
        val items = loaded?.items
        // Before loading finishes, the opening text is shown; once loaded, no items means
        // unresolved.
        when {
            loaded == null -> Text(stringResource(R.string.reader_citation_opening), style = MaterialTheme.typography.bodySmall)
            items.isNullOrEmpty() -> Text(stringResource(R.string.reader_citation_unresolved), style = MaterialTheme.typography.bodySmall)
        }
        // orEmpty lists nothing while loading. Entries join the bracketed number and the text:
        // number 4 gives "[4] " before the text, and with no number the text stands alone.
        items.orEmpty().forEach { item ->
            Text(
                listOfNotNull(item.number?.let { "[$it]" }, item.entryText).joinToString(" "),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 5,
                overflow = TextOverflow.Ellipsis,
            )
            val status = item.status
            // InLibrary chooses its text by byIdentifier, so a match found only by title reads
            // differently.
            Text(
                stringResource(
                    when (status) {
                        is ReferenceCitationPresentation.Item.Status.CurrentlyOpen -> R.string.reader_citation_currently_open
                        is ReferenceCitationPresentation.Item.Status.InLibrary ->
                            if (status.byIdentifier) R.string.reader_citation_in_library else R.string.reader_citation_in_library_by_title
                        is ReferenceCitationPresentation.Item.Status.NotInLibrary -> R.string.reader_citation_not_in_library
                        // Unmatchable is a single object, compared directly instead of with is.
                        ReferenceCitationPresentation.Item.Status.Unmatchable -> R.string.reader_citation_unmatchable
                    },
                ),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Open appears only for entries found in the library and only when an opener
                // exists.
                if (status is ReferenceCitationPresentation.Item.Status.InLibrary && onOpenPaper != null) {
                    // The click goes through run, so it is ignored when canOpen is false, as the
                    // enabled flag also shows.
                    FilledTonalButton(
                        onClick = { run(status.documentId) { onOpenPaper.open(status.documentId) } },
                        enabled = open.canOpen(),
                        contentPadding = SMALL_BUTTON_PADDING,
                    ) {
                        // Only the button whose document matches open.opening reads as opening;
                        // the others keep the Open label.
                        Text(
                            stringResource(
                                if (open.opening == status.documentId) R.string.reader_citation_opening else R.string.reader_citation_open,
                            ),
                        )
                    }
                }
                // Searches by the title for NotInLibrary when one is known, otherwise by the entry
                // text.
                val query = (status as? ReferenceCitationPresentation.Item.Status.NotInLibrary)?.title ?: item.entryText
                // Search is offered for every status except the paper already open.
                if (status !is ReferenceCitationPresentation.Item.Status.CurrentlyOpen && onSearchLibrary != null) {
                    OutlinedButton(
                        onClick = { onSearchLibrary(query) },
                        contentPadding = SMALL_BUTTON_PADDING,
                        content = ComposableSingletonsReferenceCitationPreview.searchLabel,
                    )
                }
            }
            // The failure of the last open, with its fixes; a fix runs and opens again.
            val failure = failed
            // Only InLibrary entries carry a documentId, so failures never show under other
            // entries.
            val documentId = (status as? ReferenceCitationPresentation.Item.Status.InLibrary)?.documentId
            // Shown under each entry whose documentId matches the failed one, and only while the
            // open state still holds a failure.
            if (failure != null && documentId != null && documentId == failedDocumentId && onOpenPaper != null && open.failure != null) {
                Text(failure.message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Up to two fix buttons, fix then alsoFix. Each runs through run under the
                    // same single-attempt check, and its outcome replaces the shown failure.
                    listOfNotNull(open.fix, open.alsoFix).forEach { fix ->
                        OutlinedButton(
                            onClick = { run(documentId) { onOpenPaper.fix(documentId, failure, fix) } },
                            contentPadding = SMALL_BUTTON_PADDING,
                        ) { Text(stringResource(fix.label)) }
                    }
                }
            }
        }
    }
}
