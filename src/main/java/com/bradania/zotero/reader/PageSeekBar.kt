/*
 * Draws the reader's page seek bar: a row with the shown page number, a drawn track with progress,
 * annotation-mark clusters and a thumb, then the total page count. While a finger drags on the
 * track, a local scrub page replaces currentPage for display, is reported through onScrub, and is
 * shown in a ScrubBubble popup. On release, the final page goes to onSeek only if it differs from
 * currentPage. Accessibility progress actions reach onSeek the same way. PageMarks handles the
 * conversions between touch x, page and draw x, and also groups marks into clusters and finds the
 * mark near a page.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bradania.zotero.R
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun PageSeekBar(
    pageCount: Int,
    currentPage: Int,
    marks: List<PageMark>,
    onSeek: (Int) -> Unit,
    modifier: Modifier = Modifier,
    onScrub: ((Int?) -> Unit)? = null,
) {
    // Clamping to at least 1 keeps count - 1 non-negative for every coerceIn below. With pageCount
    // 0 the bar reads page 1 of 1, and both dragging and setProgress are turned off.
    val count = pageCount.coerceAtLeast(1)
    // Null means no drag is in progress. It is non-null only between a press and its release or
    // cancellation.
    var scrubPage by remember { mutableStateOf<Int?>(null) }
    // For example, currentPage 12 with count 10 is clamped to index 9, so the label shows 10.
    val shownPage = (scrubPage ?: currentPage).coerceIn(0, count - 1)
    // pointerInput(Unit) never restarts its block, so the gesture code reads these State holders
    // to see the current count, callbacks and page rather than the values from the first
    // composition.
    val latestCount = rememberUpdatedState(count)
    val latestScrub = rememberUpdatedState(onScrub)
    val latestCurrent = rememberUpdatedState(currentPage)
    val latestSeek = rememberUpdatedState(onSeek)
    // Clusters are recomputed only when marks changes, not on every recomposition during a drag.
    val clusters = remember(marks) { PageMarks.clusters(marks) }
    val trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
    val progressColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)
    val markColor = MaterialTheme.colorScheme.primary
    val seekDescription = stringResource(R.string.reader_page_seek)
    // When this is null, listOfNotNull drops it and the state description is just the page
    // fraction.
    val annotationsDescription = if (marks.isEmpty()) null
    else stringResource(R.string.reader_page_annotations_pages_a11y, marks.size)

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = (shownPage + 1).toString(),
            modifier = Modifier
                .widthIn(min = 28.dp)
                .padding(end = 8.dp),
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
        )
        Box(
            modifier = Modifier
                .weight(1f)
                .height(28.dp)
                .semantics {
                    contentDescription = seekDescription
                    stateDescription = listOfNotNull(
                        "${shownPage + 1} / $count",
                        annotationsDescription,
                    ).joinToString(", ")
                    // With one page there is nothing to move to, so no progress action is exposed.
                    // A target of 3.6 rounds to page 4, is clamped into range, and is sent only if
                    // it differs from the current page. The action reports true in every case.
                    if (count > 1) {
                        setProgress { target ->
                            val page = target.roundToInt().coerceIn(0, count - 1)
                            if (page != latestCurrent.value) latestSeek.value(page)
                            true
                        }
                    }
                }
                .pointerInput(Unit) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // On a one-page document the press is left unconsumed, so other handlers
                        // can still use it.
                        if (latestCount.value <= 1) return@awaitEachGesture
                        // Consuming the press keeps parent scroll or gesture handlers from
                        // claiming it.
                        down.consume()
                        // Width is read once per gesture, so a resize during a drag is not
                        // reflected until the next press.
                        val width = size.width.toFloat()
                        var page = PageMarks.pageAt(down.position.x, width, latestCount.value)
                        scrubPage = page
                        latestScrub.value?.invoke(page)
                        // Always clear the scrub state, even if the gesture is cancelled.
                        try {
                            while (true) {
                                val event = awaitPointerEvent()
                                // If the tracked pointer is missing from the event, the drag ends.
                                // The finally block still clears the scrub state.
                                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                // Lifting the finger ends the loop, and the page from the last
                                // move becomes the seek target.
                                if (!change.pressed) {
                                    change.consume()
                                    break
                                }
                                // Only actual movement is consumed. A stationary event is left for
                                // others.
                                if (change.positionChange() != Offset.Zero) change.consume()
                                val nextPage = PageMarks.pageAt(change.position.x, width, latestCount.value)
                                // onScrub fires only when the page under the finger changes, not
                                // on every pixel of movement.
                                if (nextPage != page) {
                                    page = nextPage
                                    scrubPage = page
                                    latestScrub.value?.invoke(page)
                                }
                            }
                        } finally {
                            scrubPage = null
                            latestScrub.value?.invoke(null)
                        }
                        // This runs only after a normal release. A cancelled gesture throws out of
                        // the finally block and never seeks.
                        if (page != latestCurrent.value) latestSeek.value(page)
                    }
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            Canvas(modifier = Modifier.fillMaxWidth().height(28.dp)) {
                val width = size.width
                val centerY = size.height / 2f
                val trackHeight = 4.dp.toPx()
                val trackTop = centerY - trackHeight / 2f
                drawRoundRect(
                    color = trackColor,
                    topLeft = Offset(0f, trackTop),
                    size = androidx.compose.ui.geometry.Size(width, trackHeight),
                    cornerRadius = CornerRadius(trackHeight / 2f),
                )
                // The progress fill ends at the shown page's x, and the thumb below is centred on
                // that same x.
                val progressX = PageMarks.xFor(shownPage, width, count)
                drawRoundRect(
                    color = progressColor,
                    topLeft = Offset(0f, trackTop),
                    size = androidx.compose.ui.geometry.Size(progressX, trackHeight),
                    cornerRadius = CornerRadius(trackHeight / 2f),
                )
                val markHeight = 8.dp.toPx()
                clusters.forEach { cluster ->
                    val left = PageMarks.xFor(cluster.startPage, width, count)
                    val right = PageMarks.xFor(cluster.endPage, width, count)
                    // Marks get a minimum width of 3dp for a single page or 6dp for a span, so
                    // short clusters stay visible. The mark is centred on the span's midpoint. For
                    // example, left 100px and right 102px with 12px as the minimum gives a 12px
                    // mark starting at 95px.
                    val markWidth = max(
                        right - left,
                        if (cluster.startPage == cluster.endPage) 3.dp.toPx() else 6.dp.toPx(),
                    )
                    drawRoundRect(
                        color = cluster.colors.firstOrNull()?.let { Color(it) } ?: markColor,
                        topLeft = Offset((left + right) / 2f - markWidth / 2f, centerY - markHeight / 2f),
                        size = androidx.compose.ui.geometry.Size(markWidth, markHeight),
                        cornerRadius = CornerRadius(1.dp.toPx()),
                    )
                }
                // The thumb is drawn last so it sits on top of the track and the marks.
                drawCircle(
                    color = markColor,
                    radius = 9.dp.toPx(),
                    center = Offset(progressX, centerY),
                )
            }
            // The bubble exists only while scrubbing. When PageMarks.nearby returns null, the
            // bubble shows the plain page number instead.
            scrubPage?.let { page ->
                ScrubBubble(
                    page = page,
                    mark = PageMarks.nearby(marks, page),
                    pageCount = count,
                )
            }
        }
        // The total uses the clamped count, so it reads 1 when pageCount is 0 or negative.
        Text(
            text = count.toString(),
            modifier = Modifier
                .widthIn(min = 28.dp)
                .padding(start = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

// Popup bubble placed by BubblePosition with a small gap. Shows the nearby
// mark's colors and annotation count when `mark` is non-null, otherwise the
// page number.
@Composable
private fun ScrubBubble(page: Int, mark: PageMark?, pageCount: Int) {
    val density = LocalDensity.current
    // The gap is rounded to whole pixels because popup positions are integer offsets.
    val gap = with(density) { 6.dp.roundToPx() }
    // A new positioner is built whenever the page changes, which moves the popup along with the
    // finger.
    val positioner = remember(page, pageCount, gap) {
        BubblePosition(page = page, pageCount = pageCount, gap = gap)
    }
    Popup(
        popupPositionProvider = positioner,
        properties = PopupProperties(focusable = false, clippingEnabled = false),
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 3.dp,
            shadowElevation = 2.dp,
        ) {
            Row(
                Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold)
                if (mark != null) {
                    // Each color on the mark becomes its own 6dp dot before the text.
                    mark.colors.forEach { colorInt ->
                        Box(
                            modifier = Modifier
                                .padding(end = 2.dp)
                                .size(6.dp)
                                .background(Color(colorInt), CircleShape),
                        )
                    }
                    Text(
                        text = stringResource(R.string.reader_page_annotations_nearby, mark.pageIndex + 1, mark.count),
                        modifier = Modifier.padding(start = 2.dp),
                        style = style,
                    )
                } else {
                    Text(stringResource(R.string.sidebar_page_n, page + 1), style = style)
                }
            }
        }
    }
}
