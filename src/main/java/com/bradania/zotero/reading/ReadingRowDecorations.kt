/*
 * Turns stored annotations into per-row decorations for the reading view and renders them with
 * Compose. readingBadges keeps a page's point-anchored annotations, builds a band from the row's
 * block and caption line boxes, and leaves ownership to ReadingRowDecoration.ownsPointAnchored
 * before grouping the owned ones in BADGE_KINDS order. readingAreaMarks maps single-rect resizable
 * areas into a figure crop's unit square, and the Modifier overload of the same name paints those
 * marks over the drawn content. ReadingBadgeColumn stacks one ReadingBadgeButton per badge. Each
 * button opens a lone annotation directly and otherwise opens a dropdown chooser.
 */
package com.bradania.zotero.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.StickyNote2
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.zotero.R
import com.bradania.zotero.annotations.ReadingAnnotationAnchor
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reader.AreaHighlightEdit

/**
 * The point-anchored annotations owned by that row, grouped into one badge per kind.
 * Ownership and the center-y hit-test come from [ReadingRowDecoration.ownsPointAnchored].
 */
fun readingBadges(
    item: ReadingItem,
    sources: Map<String, SourceBlock>,
    annotations: List<StoredHighlight>,
): List<ReadingBadge> {
    // sourcePage is shifted down by one before being compared with pageIndex, so sourcePage 3
    // matches annotations whose pageIndex is 2.
    val pageIndex = item.sourcePage.toInt() - 1
    val pointAnchored = annotations.filter {
        it.pageIndex == pageIndex && ReadingAnnotationAnchor.isPointAnchored(it.kind)
    }
    // Returning early skips the source lookups when nothing on the page can become a badge.
    if (pointAnchored.isEmpty()) return emptyList()
    val blockLines = sources[item.sourceBlockId]
    val captionLines = item.captionBlockId?.let { sources[it] }
    // Bounding box of every line on this page from the block and its caption, built by union. It
    // is null when neither block is in sources or when no line lies on this page.
    val captionBand = listOfNotNull(blockLines, captionLines).flatMap { it.lines }
        .filter { it.pageIndex == pageIndex }
        .map { it.box }
        .reduceOrNull { acc, box -> acc.union(box) }
    // Passed to ownsPointAnchored as knownBlock. It is true when either the row's block or its
    // caption source knows the anchor id.
    val isTableBlock = { id: String ->
        (blockLines?.knows(id) == true) || (captionLines?.knows(id) == true)
    }
    // distinctBy keeps the first of any duplicate ids, so each annotation can be counted once. The
    // survivors are then grouped by kind in BADGE_KINDS order, and kinds with no owned annotations
    // get no badge.
    return pointAnchored
        .distinctBy { it.id }
        .filter { highlight ->
            val centerY = highlight.pageRects.firstOrNull()?.let { (it.top + it.bottom) / 2.0 }
                ?: return@filter false
            // The anchor y is the vertical midpoint of the first page rect. Highlights with no
            // rects were already rejected just above.
            ReadingRowDecoration.ownsPointAnchored(
                anchorBlockId = highlight.anchorBlockId,
                knownBlock = isTableBlock,
                sourceBlockId = item.sourceBlockId,
                captionBlockId = item.captionBlockId,
                anchorY = centerY,
                blockBox = captionBand,
            )
        }
        .let { owned ->
            ReadingRowDecoration.BADGE_KINDS.mapNotNull { kind ->
                owned.filter { it.kind == kind }.takeIf { it.isNotEmpty() }?.let { ReadingBadge(kind, it) }
            }
        }
}

/**
 * The resizable area annotations on a `figure` card's page that have exactly one rect, mapped
 * into the crop's [0,1] unit square. Any that the crop doesn't map are left out.
 */
fun readingAreaMarks(
    item: ReadingItem,
    region: ReadingPdfBox?,
    annotations: List<StoredHighlight>,
): List<ReadingAreaMark> {
    // Only figure cards with a present, non-empty crop region get marks.
    if (!item.isFigureCard || region == null || region.isEmpty) return emptyList()
    val pageIndex = item.sourcePage.toInt() - 1
    // Targeting the whole unit square makes areaUnitRect express each area relative to the crop
    // region.
    val cropUnit = ReadingUnitRect(0.0, 0.0, 1.0, 1.0)
    return annotations
        .distinctBy { it.id }
        .mapNotNull { highlight ->
            if (highlight.pageIndex != pageIndex) return@mapNotNull null
            // singleOrNull drops highlights that have no rects as well as those that have several.
            val rect = highlight.pageRects.singleOrNull() ?: return@mapNotNull null
            if (!AreaHighlightEdit.isResizableArea(highlight.kind, highlight.pageRects, highlight.text)) {
                return@mapNotNull null
            }
            // Built from the rect's left, bottom, right and top fields, in that order.
            val pdfBox = ReadingPdfBox.of(rect.left.toDouble(), rect.bottom.toDouble(), rect.right.toDouble(), rect.top.toDouble())
            // A null result from areaUnitRect drops the highlight from the list.
            val unit = ReadingRowDecoration.areaUnitRect(pdfBox, region, cropUnit)
                ?: return@mapNotNull null
            ReadingAreaMark(unit, highlight.colorArgb)
        }
}

/**
 * Draws [marks] over the content, each as a filled and stroked rounded rect scaled from unit
 * coords to the drawing size. Marks of 1px or less in either dimension are skipped.
 */
fun Modifier.readingAreaMarks(marks: List<ReadingAreaMark>): Modifier = if (marks.isEmpty()) {
    // For an empty list the receiver is returned unchanged, so no draw node is added.
    this
} else {
    drawWithContent {
        // The content is drawn first so that the marks sit on top of it.
        drawContent()
        marks.forEach { mark ->
            val x = (mark.unit.left * size.width).toFloat()
            val y = (mark.unit.top * size.height).toFloat()
            val w = (mark.unit.width * size.width).toFloat()
            val h = (mark.unit.height * size.height).toFloat()
            // Marks that span 1px or less in either dimension would be invisible, so they are
            // skipped.
            if (w > 1f && h > 1f) {
                val tint = Color(mark.colorArgb)
                val corner = CornerRadius(3.dp.toPx())
                // A translucent fill at 25% alpha, followed below by a 1.5dp outline at 85% alpha
                // in the same tint.
                drawRoundRect(
                    color = tint.copy(alpha = 0.25f),
                    topLeft = Offset(x, y),
                    size = Size(w, h),
                    cornerRadius = corner,
                )
                drawRoundRect(
                    color = tint.copy(alpha = 0.85f),
                    topLeft = Offset(x, y),
                    size = Size(w, h),
                    cornerRadius = corner,
                    style = Stroke(width = 1.5.dp.toPx()),
                )
            }
        }
    }
}

/** The tint for sticky-note icons. */
private val STICKY_TINT = Color(0xFFFFD60A)

@Composable
private fun ReadingBadgeButton(badge: ReadingBadge, onOpen: (StoredHighlight) -> Unit) {
    // Kept across recompositions of this button, so the chooser stays open until it is dismissed
    // or an item is chosen.
    val menuOpen = remember { mutableStateOf(false) }
    // Any kind other than sticky_note and text falls back to the image icon and label.
    val (icon, tint, label) = when (badge.kind) {
        "sticky_note" -> Triple(Icons.Outlined.StickyNote2, STICKY_TINT, R.string.reader_sticky)
        "text" -> Triple(Icons.Outlined.TextFields, MaterialTheme.colorScheme.primary, R.string.reader_free_text)
        else -> Triple(Icons.Outlined.Image, MaterialTheme.colorScheme.primary, R.string.reader_image_annotation)
    }
    Box {
        IconButton(
            onClick = {
                // One annotation opens directly; more than one opens the chooser.
                if (badge.annotations.size == 1) onOpen(badge.annotations[0]) else menuOpen.value = true
            },
            modifier = Modifier.size(32.dp),
        ) {
            // The 14dp icon is pinned to the top-end corner of the 32dp touch target.
            Box(modifier = Modifier.size(32.dp), contentAlignment = Alignment.TopEnd) {
                Icon(icon, contentDescription = stringResource(label), modifier = Modifier.size(14.dp), tint = tint)
            }
        }
        // More than one annotation of this kind: a red circle with the count in its center.
        if (badge.annotations.size > 1) {
            // Anchored to the top-end corner, then shifted 5dp right and 3dp up so it overlaps the
            // icon's corner.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd).offset(x = 5.dp, y = (-3).dp)
                    .size(12.dp)
                    .background(Color(0xFFFF3B30), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Counts above 9 read as "9".
                Text(minOf(badge.annotations.size, 9).toString(), color = Color.White, fontSize = 7.sp, fontWeight = FontWeight.Bold, lineHeight = 7.sp)
            }
        }
        // Each item opens its own annotation.
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            // The menu lists annotations in the order the badge holds them.
            badge.annotations.forEach { highlight ->
                DropdownMenuItem(
                    text = { Text(ReadingRowDecoration.badgeMenuTitle(highlight)) },
                    onClick = { menuOpen.value = false; onOpen(highlight) },
                    leadingIcon = { Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint) },
                )
            }
        }
    }
}

/** The column of badges, one per kind, stacked 20dp apart. */
@Composable
fun ReadingBadgeColumn(
    badges: List<ReadingBadge>,
    onOpen: (StoredHighlight) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no badges, nothing is composed at all.
    if (badges.isEmpty()) return
    // The whole column is shifted 5dp to the right.
    Box(modifier = modifier.offset(x = 5.dp, y = 0.dp)) {
        // The badge at index i sits at 4 + 20·i dp, so the third badge (index 2) sits at 44dp.
        badges.forEachIndexed { index, badge ->
            Box(modifier = Modifier.offset(y = (4 + index * 20).dp)) {
                ReadingBadgeButton(badge, onOpen)
            }
        }
    }
}
