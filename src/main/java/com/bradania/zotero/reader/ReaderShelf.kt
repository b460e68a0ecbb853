/*
 * Shows the open documents as a scrollable row of cards and provides an edge strip that steps
 * through them with a swipe. Each card compares its paper's file id with what ReaderWorkspace
 * shows in the primary and secondary panes to choose its colors, its pane label and what a tap,
 * the close button or the long-press menu do. All opening and closing goes through the workspace,
 * the host and OpenDocumentsSession. The strip's swipe check reads a finger count that
 * countFingers writes into the shared FingersOnGlass, so that count is only current while
 * countFingers is updating it.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.DeviceProfile
import com.bradania.zotero.ui.FloatingChrome

/** Horizontal rail of the open documents. */
@Composable
fun OpenDocumentsShelf(workspace: ReaderWorkspace, host: ReaderHost) {
    FloatingChrome(
        modifier = Modifier.padding(bottom = 8.dp),
        shape = RoundedCornerShape(18.dp),
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 6.dp)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cards follow the session's order, and the library button always comes after the last
            // card.
            OpenDocumentsSession.papers.forEach { paper ->
                ShelfCard(paper, workspace, host)
            }
            IconButton(onClick = host.onBackToLibrary, content = `ComposableSingletons$ReaderShelfKt`.homeLibraryTitleIcon)
        }
    }
}

@Composable
private fun ShelfCard(paper: OpenPaper, workspace: ReaderWorkspace, host: ReaderHost) {
    // Both flags come from the workspace on each recomposition, so the card restyles as soon as
    // pane contents change.
    val onPrimary = paper.fileId == workspace.primary.readingFileId
    val onSecondary = workspace.dualPane && workspace.secondaryPaper?.fileId == paper.fileId
    // Only the pane that new opens go to counts here; with opensOnRight set, a paper showing only
    // in the primary pane still opens on a tap.
    val shownOnScreen = if (workspace.opensOnRight) onSecondary else onPrimary

    val menuOpen = remember { mutableStateOf(false) }
    // Primary is checked before secondary, so a paper showing in both panes gets the primary
    // colors.
    val cardColor = when {
        onPrimary -> MaterialTheme.colorScheme.primary
        onSecondary -> MaterialTheme.colorScheme.tertiaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val textColor = when {
        onPrimary -> MaterialTheme.colorScheme.onPrimary
        onSecondary -> MaterialTheme.colorScheme.onTertiaryContainer
        else -> MaterialTheme.colorScheme.onSurface
    }

    Box(modifier = Modifier.padding(horizontal = 4.dp)) {
        Surface(
            modifier = Modifier.combinedClickable(
                // A long press opens the pane menu, except on compact widths.
                onLongClick = if (workspace.compactWidth) null else ({ menuOpen.value = true }),
            ) {
                // A tap on a paper already showing in the target pane does nothing.
                if (!shownOnScreen) workspace.openOnFocusedPane(paper, host)
            },
            shape = RoundedCornerShape(12.dp),
            color = cardColor,
        ) {
            Row(
                modifier = Modifier.padding(start = 12.dp, end = 4.dp, top = 2.dp, bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = paper.title.ifBlank { paper.fileId }.take(28),
                    style = MaterialTheme.typography.labelMedium,
                    color = textColor,
                    maxLines = 1,
                )
                // Only the secondary paper gets a side label: the left label when paneOnScreenLeft
                // is ReaderPane.RIGHT, otherwise the right label.
                if (onSecondary) {
                    Text(
                        text = stringResource(
                            if (workspace.paneOnScreenLeft == ReaderPane.RIGHT) {
                                R.string.reader_pane_left
                            } else {
                                R.string.reader_pane_right
                            },
                        ),
                        style = MaterialTheme.typography.labelSmall,
                        color = textColor,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                }
                IconButton(
                    onClick = remember(paper, onSecondary, workspace, onPrimary, host) {
                        {
                            // The paper leaves the session before activePaper is read, so next is
                            // what remains after removal, or null once the shelf is empty.
                            OpenDocumentsSession.close(paper.fileId)
                            // Both checks are independent, so a paper showing in both panes runs
                            // both branches.
                            if (onSecondary) workspace.mirrorInSecondary()
                            if (onPrimary) {
                                val next = OpenDocumentsSession.activePaper
                                if (next != null) {
                                    // The origin is set just before the switch, so the open it
                                    // triggers is recorded as coming from the shelf.
                                    OpenOrigin.next = Analytics.OpenVia.SHELF
                                    host.onSwitchPaper(next)
                                } else {
                                    host.onBackToLibrary()
                                }
                            }
                        }
                    },
                    modifier = Modifier.size(28.dp),
                ) {
                    Icon(
                        Icons.Outlined.Close,
                        contentDescription = stringResource(R.string.reader_shelf_close),
                        modifier = Modifier.size(14.dp),
                        tint = if (onPrimary || onSecondary) textColor
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false },
        ) {
            // false stands for the screen's left side and true for its right; the workspace maps
            // each side to a pane, so a swapped layout still opens on the side the label names.
            listOf(false, true).forEach { onRightPane ->
                val occupied = workspace.fileIdOnScreenSide(onRightPane) == paper.fileId
                val pane = workspace.paneOnScreenSide(onRightPane)
                // An item is disabled when its side already shows this paper, and when its side
                // maps to the RIGHT pane but the workspace cannot split.
                DropdownMenuItem(
                    text = {
                        Text(
                            stringResource(
                                if (!onRightPane) R.string.reader_shelf_open_left
                                else R.string.reader_shelf_open_right,
                            ),
                        )
                    },
                    enabled = !occupied && (pane != ReaderPane.RIGHT || workspace.canSplit),
                    onClick = remember(pane, workspace, paper, onRightPane, host) {
                        {
                            menuOpen.value = false
                            // Only opens that do not target the RIGHT pane are marked as coming
                            // from the shelf.
                            if (pane != ReaderPane.RIGHT) OpenOrigin.next = Analytics.OpenVia.SHELF
                            workspace.openOnScreenSide(paper, onRightPane, host)
                        }
                    },
                )
            }
        }
    }
}

/**
 * Phone and tablet tunings: the phone strip is wider, but it needs less travel and less speed
 * before a step fires.
 */
private const val EDGE_SWIPE_RATIO_PHONE = 1.0f
private const val EDGE_SWIPE_RATIO_TABLET = 1.2f
private val EDGE_STRIP_WIDTH_PHONE = 48.dp
private val EDGE_STRIP_WIDTH_TABLET = 28.dp
private val EDGE_SWIPE_DISTANCE_PHONE = 24.dp
private val EDGE_SWIPE_DISTANCE_TABLET = 44.dp
private val EDGE_SWIPE_VELOCITY_PHONE = 200.dp
private val EDGE_SWIPE_VELOCITY_TABLET = 340.dp
private val EDGE_SWIPE_FLICK_TRAVEL = 10.dp
private val EDGE_SWIPE_EXCLUSION_HEIGHT = 200.dp
/**
 * 200dp minus 34dp gives 166dp, derived from the exclusion height so the two stay in step.
 */
val EDGE_SWIPE_BOTTOM_CLEARANCE = EDGE_SWIPE_EXCLUSION_HEIGHT - 34.dp

// A phone-sized device, or a reader window of compact width.
@Composable
private fun isPhoneLike(): Boolean =
    DeviceProfile.isPhone(LocalConfiguration.current.smallestScreenWidthDp) || isCompactReaderWidth()

@Composable
fun EdgeSwipeStrip(
    modifier: Modifier,
    workspace: ReaderWorkspace,
    host: ReaderHost,
    fingers: FingersOnGlass,
) {
    // One choice drives both the strip width and every threshold in the tuning.
    val phoneLike = isPhoneLike()
    val stripWidth = if (phoneLike) EDGE_STRIP_WIDTH_PHONE else EDGE_STRIP_WIDTH_TABLET
    Box(
        modifier = modifier
            .width(stripWidth)
            // An edge swipe walks the shelf, at most one step per gesture.
            .pointerInput(workspace, phoneLike, fingers) {
                // Kept as a name so the dp-to-pixel conversions below read from this input scope's
                // density.
                val density = this
                // Built once each time pointerInput starts; a change to workspace, phoneLike or
                // fingers restarts the block and rebuilds it.
                val tuning = EdgeSwipeStroke.Tuning(
                    minimumDistance = with(density) {
                        (if (phoneLike) EDGE_SWIPE_DISTANCE_PHONE else EDGE_SWIPE_DISTANCE_TABLET)
                            .toPx()
                    },
                    minimumVelocity = with(density) {
                        (if (phoneLike) EDGE_SWIPE_VELOCITY_PHONE else EDGE_SWIPE_VELOCITY_TABLET)
                            .toPx()
                    },
                    directionRatio = if (phoneLike) EDGE_SWIPE_RATIO_PHONE else EDGE_SWIPE_RATIO_TABLET,
                    flickMinimumTravel = with(density) { EDGE_SWIPE_FLICK_TRAVEL.toPx() },
                )
                awaitEachGesture {
                    // Accepting an already consumed down means the strip still tracks a touch that
                    // another handler has claimed.
                    val first = awaitFirstDown(requireUnconsumed = false)
                    // No shelf step while the page is zoomed; the most fingers
                    // seen during the gesture are passed on to the stroke check.
                    val zoomed = workspace.active.pageIsZoomed
                    // Starts from the count at the first down and only grows, so lifting a second
                    // finger mid-stroke still reports two.
                    var peak = fingers.down
                    val velocity = VelocityTracker()
                    velocity.addPosition(first.uptimeMillis, first.position)
                    // Totals of movement since the first down, fed to the stroke check together
                    // with the tracked speed.
                    var x = 0f
                    var y = 0f
                    var claimed = false
                    while (true) {
                        val event = awaitPointerEvent()
                        peak = maxOf(peak, fingers.down)
                        val owned = event.changes.firstOrNull { it.id == first.id }
                        // Only the first finger is followed; the gesture ends when it lifts or
                        // drops out of the event, even if other fingers stay down.
                        if (owned == null || !owned.pressed) break
                        val drag = owned.positionChange()
                        x += drag.x
                        y += drag.y
                        velocity.addPosition(owned.uptimeMillis, owned.position)
                        // Each move of the tracked finger is consumed, including moves after the
                        // step has fired.
                        owned.consume()
                        // Only the first matching stroke of the gesture steps the shelf.
                        if (!claimed && !zoomed) {
                            val speed = velocity.calculateVelocity()
                            EdgeSwipeStroke
                                .shelfStep(x, y, speed.x, speed.y, tuning, peak)
                                ?.let { direction ->
                                    workspace.walkShelf(direction, host)
                                    claimed = true
                                }
                        }
                    }
                }
            },
    ) {
        // Excludes system gestures along the bottom part of the strip.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(EDGE_SWIPE_EXCLUSION_HEIGHT)
                .systemGestureExclusion(),
        )
    }
}

/**
 * Writes the number of fingers down into [fingers], read on the Initial pass
 * before children see the events.
 */
fun Modifier.countFingers(fingers: FingersOnGlass) = pointerInput(fingers) {
    // Runs until the pointerInput block is cancelled and consumes nothing, so the events still
    // reach every other handler unchanged.
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // The count is rebuilt from every change in each event, given as pairs of pointer type
            // and pressed state.
            fingers.down = EdgeSwipeStroke.fingersDown(
                event.changes.map { it.type to it.pressed },
            )
        }
    }
}
