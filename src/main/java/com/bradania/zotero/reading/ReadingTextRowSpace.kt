package com.bradania.zotero.reading

import androidx.compose.ui.geometry.Offset

/**
 * Converts between stored text-row unit space and the reflowed display space.
 */
internal object ReadingTextRowSpace {

    /** Returns the reflow-display index of [stored], or [stored] itself when
     * there is no basis or the basis has no display index for it. Indices past
     * the line-join run are shifted by the difference in run lengths. */
    fun displayIndex(stored: Int, basis: LineJoinBasis?): Int =
        when {
            basis == null -> stored
            // E.g. line-join run 100, display run 90: stored 105 maps to display 95.
            stored >= basis.lineJoinUnitCount ->
                basis.displayUnitCount + (stored - basis.lineJoinUnitCount)
            else -> basis.display(stored) ?: stored
        }

    /** Returns the stored (line-join) index of a reflow-display [display] index.
     * With no basis this is an identity; beyond the run the index is shifted by
     * the difference in run lengths. A display index with no line-join
     * counterpart maps to the last char of the run. */
    fun storedIndex(display: Int, basis: LineJoinBasis?): Int =
        when {
            basis == null -> display
            // Inverse of the shift in displayIndex: display 95 maps back to stored 105 with runs
            // 100 and 90.
            display >= basis.displayUnitCount ->
                basis.lineJoinUnitCount + (display - basis.displayUnitCount)
            else -> basis.lineJoin(display)
                ?: (basis.lineJoinUnitCount - 1).coerceAtLeast(0)
        }

    /** Anchors screen [points] to the character nearest their centre and stores
     * the points as small offsets from it, so the row tracks that character's
     * line as the page re-lays out. Null when there are no points, no character
     * is found near the centre, or the anchored character's origin can't be read. */
    fun anchor(
        points: List<Offset>,
        layout: ReadingTextLayout,
        rawEm: Float,
        basis: LineJoinBasis? = null,
    ): List<Offset>? {
        // Also guards minOf/maxOf, which throw on an empty list.
        if (points.isEmpty()) return null
        // Midpoint of the bounding box, not the mean of the points.
        val centre = Offset(
            x = (points.minOf { it.x } + points.maxOf { it.x }) / 2f,
            y = (points.minOf { it.y } + points.maxOf { it.y }) / 2f,
        )
        val info = ReadingTextAnchor.nearestCharacter(centre, layout) ?: return null
        // The stored row anchors in line-join space.
        val storedChar = storedIndex(info.charIndex, basis)
        // Offsets are measured from the anchored char's own origin rather than
        // the row centre.
        val origin = if (displayIndex(storedChar, basis) == info.charIndex) {
            info.origin
        } else {
            // The display char can differ from info.charIndex when storedIndex fell back to the
            // run's last char, so the origin must come from the char actually stored, matching
            // what rowPoints reads back.
            ReadingTextAnchor.characterOrigin(displayIndex(storedChar, basis), layout) ?: return null
        }
        // Clamped to at least 1 to keep division finite; rowPoints clamps identically so positions
        // round-trip.
        val em = rawEm.coerceAtLeast(1f)
        // Everything is normalised to the em size, so the centre and the
        // relative offsets sit in one space.
        return ArrayList<Offset>(points.size + 1).apply {
            add(
                ReadingTextAnchor.encode(
                    charIndex = storedChar,
                    dxEm = (centre.x - origin.x) / em,
                    dyLines = (centre.y - origin.y) / em,
                ),
            )
            points.forEach { point ->
                add(
                    ReadingTextAnchor.encodeRelative(
                        Offset((point.x - centre.x) / em, (point.y - centre.y) / em),
                    ),
                )
            }
        }
    }

    /** Rebuilds the row's display points, re-looked-up against [layout]. Null
     * when there is no anchor or the anchored character's origin can't be read. */
    fun rowPoints(
        stored: List<Offset>,
        layout: ReadingTextLayout,
        rawEm: Float,
        basis: LineJoinBasis? = null,
    ): List<Offset>? {
        val anchorToken = stored.firstOrNull() ?: return null
        val anchor = ReadingTextAnchor.decode(anchorToken)
        val origin = ReadingTextAnchor.characterOrigin(
            displayIndex(anchor.charIndex, basis),
            layout,
        ) ?: return null
        val em = rawEm.coerceAtLeast(1f)
        val centre = Offset(
            x = origin.x + anchor.dxEm * em,
            y = origin.y + anchor.dyLines * em,
        )
        // The first token is the anchor; the rest are offsets in em from the centre.
        return stored.drop(1).map { token ->
            ReadingTextAnchor.decodeRelative(token).let {
                Offset(centre.x + it.x * em, centre.y + it.y * em)
            }
        }
    }

    /** A width in percent of the em size, scale-independent. */
    fun storedWidth(widthPx: Float, em: Float): Float =
        (widthPx / em.coerceAtLeast(1f)) * 100f

    /**
     * Inverse of storedWidth: 24px at em 16 stores 150, which maps back to 24px.
     */
    fun pointWidth(stored: Float, em: Float): Float =
        (stored / 100f) * em.coerceAtLeast(1f)
}
