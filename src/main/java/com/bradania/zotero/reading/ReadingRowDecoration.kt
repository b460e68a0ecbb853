package com.bradania.zotero.reading

import com.bradania.zotero.annotations.ReadingAnnotationAnchor
import com.bradania.zotero.annotations.StoredHighlight

/**
 * The pure parts of the reading row's decoration logic.
 */
internal object ReadingRowDecoration {

  /** The annotation kinds that carry a badge. */
  val BADGE_KINDS: List<String> = listOf("sticky_note", "text", "image")

  /**
   * Maps the part of [pdf] that lies inside [region] onto [imageUnit]. The
   * y axis is flipped: PDF boxes grow upward, the unit rect grows down.
   * Null for a degenerate region or image rect, or when the boxes don't
   * overlap.
   */
  fun areaUnitRect(
    pdf: ReadingPdfBox,
    region: ReadingPdfBox,
    imageUnit: ReadingUnitRect,
  ): ReadingUnitRect? {
    // These checks keep the ratios below from dividing by zero and rule out negative sizes.
    if (
      region.width <= 0 ||
      region.height <= 0 ||
      imageUnit.width <= 0 ||
      imageUnit.height <= 0
    ) {
      return null
    }
    val clipped = pdf.intersection(region) ?: return null
    // Example: region minX 0, maxY 100, size 100 by 100; clipped minX 25, maxY 80, size 50 by 40;
    // imageUnit at 0,0 sized 1 by 1. The result is left 0.25, top 0.2, width 0.5, height 0.4.
    return ReadingUnitRect(
      left = imageUnit.left + ((clipped.minX - region.minX) / region.width) * imageUnit.width,
      top = imageUnit.top + ((region.maxY - clipped.maxY) / region.height) * imageUnit.height,
      width = (clipped.width / region.width) * imageUnit.width,
      height = (clipped.height / region.height) * imageUnit.height,
    )
  }

  /** Decides whether an image/caption row owns one point-anchored marker: by
   * block id when the anchor block is known, otherwise by [anchorY] against
   * [blockBox]. */
  fun ownsPointAnchored(
    anchorBlockId: String?,
    knownBlock: (String) -> Boolean,
    sourceBlockId: String,
    captionBlockId: String?,
    anchorY: Double,
    blockBox: ReadingPdfBox?,
  ): Boolean {
    // A known anchor block decides by id alone, and the box is not consulted even when it contains
    // anchorY.
    if (anchorBlockId != null && knownBlock(anchorBlockId)) {
      return anchorBlockId == sourceBlockId || anchorBlockId == captionBlockId
    }
    if (blockBox == null) return false
    return ReadingAnnotationAnchor.owns(anchorY, blockBox.minX, blockBox.minY, blockBox.maxX, blockBox.maxY)
  }

  /**
   * A menu title for one badge: the first line of the text (of the comment
   * for images), at most 28 characters; without one, the page number.
   */
  fun badgeMenuTitle(kind: String, displayText: String?, comment: String?, pageIndex: Int): String {
    // Trimming first drops leading blank lines. Text that is null or only whitespace falls through
    // to the page number.
    val blurb = (if (kind == "image") comment else displayText)
      ?.trim()?.lineSequence()?.firstOrNull()?.takeIf { it.isNotEmpty() }
    if (blurb != null) return blurb.take(28)
    // pageIndex is zero-based, so index 0 shows "p.1".
    return "p.${pageIndex + 1}"
  }

  /** [badgeMenuTitle] for a stored row. */
  fun badgeMenuTitle(row: StoredHighlight): String =
    badgeMenuTitle(row.kind, row.displayText, row.comment, row.pageIndex)
}
