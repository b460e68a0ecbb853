package com.bradania.zotero.reader

import kotlin.math.floor
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Geometry for the reader's annotation tool rail: button size, spacing,
 * padding and column position.
 */
data class ReaderToolRailLayout(
    /** Every button — a square of this size. */
    val buttonSize: Float,
    /** Gap between stacked buttons. */
    val spacing: Float,
    /** Inset between the column's edge and its buttons. */
    val padding: Float,
    /** Headroom above the usable band while the reader header is on screen. */
    val topClearance: Float,
    /** Headroom under the band when the rail does not collapse. */
    val bottomClearance: Float,
    /** Headroom under the band when the rail collapses. */
    val compactMargin: Float,
    val collapseWidth: Float,
    val collapseHeight: Float,
    /** Capacity assumed before the rail area has been measured. */
    val unmeasuredCapacity: Int,
    /** The column's distance from the pane's leading edge, as a share of the area width,
     * clamped to [edgeInsetMin]..[edgeInsetMax]. */
    val edgeInsetFraction: Float,
    val edgeInsetMin: Float,
    val edgeInsetMax: Float,
    /** The rail's breathing room before the page's text. */
    val textAir: Float,
    val readingColumnMaxWidth: Float,
    val readingGutter: Float,
    /** Band headroom without the reader header; defaults to [topClearance]. */
    val bareTopClearance: Float = topClearance,
) {
    /** Fixed pitch of the rail's column. */
    val width: Float get() = buttonSize + 2 * padding

    /**
     * Whether the group collapses. Decided from the reader size; [isCompactWidth]
     * stands in only while that size is not known yet.
     */
    fun collapses(readerWidth: Float, readerHeight: Float, isCompactWidth: Boolean = false): Boolean =
        if (readerWidth <= 0f || readerHeight <= 0f) isCompactWidth else readerWidth < collapseWidth || readerHeight < collapseHeight

    /** [topClearance] when the reader header is on screen, [bareTopClearance] when it is not. */
    fun topClearance(reservesHeader: Boolean): Float = if (reservesHeader) topClearance else bareTopClearance

    /**
     * The vertical band the group may span: below the top clearance, up to
     * [bottomSafeArea] plus the bottom clearance above the area's bottom edge.
     * [topInset] is the area's own origin. A band too short for the clearances
     * collapses to its start rather than inverting.
     */
    fun band(areaHeight: Float, topInset: Float, bottomSafeArea: Float, collapsible: Boolean, reservesHeader: Boolean = true): ClosedFloatingPointRange<Float> {
        val top = topInset + topClearance(reservesHeader)
        // The end is clamped to the top, so an area shorter than the clearances gives a
        // zero-length band instead of an inverted range, and capacity then comes out as 0.
        return top..maxOf(top, areaHeight - bottomSafeArea - if (collapsible) compactMargin else bottomClearance)
    }

    /** Height of a column holding [items] buttons. */
    fun height(items: Int): Float = if (items <= 0) 0f else 2 * padding + items * buttonSize + (items - 1) * spacing

    /** Buttons that fit in [bandHeight], less the slots the rail always reserves
     * (two when collapsible, one otherwise). */
    fun capacity(bandHeight: Float, collapsible: Boolean): Int =
        maxOf(0, floor((bandHeight - 2 * padding + spacing) / (buttonSize + spacing)).toInt() - if (collapsible) 2 else 1)

    /** [capacity] over a full usable [band]. */
    fun capacity(areaHeight: Float, topInset: Float, bottomSafeArea: Float, collapsible: Boolean, reservesHeader: Boolean = true): Int {
        // An unmeasured area falls back to the fixed capacity.
        if (areaHeight <= 0f) return unmeasuredCapacity
        val b = band(areaHeight, topInset, bottomSafeArea, collapsible, reservesHeader)
        // With ANDROID, an 800-high area with no insets, not collapsible: band 66..724, height
        // 658, floor((658 - 12 + 0) / 48) = 13, less 1 reserved slot = 12 buttons.
        return capacity(b.endInclusive - b.start, collapsible)
    }

    /** The rail's distance from the pane's leading edge. */
    fun edgeInset(areaWidth: Float): Float = (areaWidth * edgeInsetFraction).coerceIn(edgeInsetMin, edgeInsetMax)

    /**
     * The pane inset the reading column needs to clear the rail, or 0 when the
     * centred column already clears it.
     */
    fun readingColumnInset(paneWidth: Float, edgeInset: Float): Float {
        val rail = edgeInset + width + textAir
        // With ANDROID the rail needs 10 + 60 + 8 = 78. A 1300 pane leaves (1300 - 1068) / 2 = 116
        // each side, so the inset is 0. A 1200 pane leaves only 66, so the inset is 78 - 16 = 62.
        return if ((paneWidth - readingColumnMaxWidth) / 2 >= rail) 0f else (rail - readingGutter)
    }

    /** How far the rail, with its text air, reaches into a pane inset by [paneInset]. */
    fun pdfReach(areaWidth: Float, paneInset: Float): Float = edgeInset(areaWidth) + width + textAir - paneInset

    companion object {
        /**
         * Here edgeInsetMin equals edgeInsetMax, so edgeInset is always 10 whatever the area
         * width, and the column is 48 + 2 * 6 = 60 wide.
         */
        val ANDROID = ReaderToolRailLayout(
            buttonSize = 48f,
            spacing = 0f,
            padding = 6f,
            topClearance = 66f,
            bottomClearance = 76f,
            compactMargin = 8f,
            collapseWidth = 640f,
            collapseHeight = 520f,
            unmeasuredCapacity = 6,
            edgeInsetFraction = 0f,
            edgeInsetMin = 10f,
            edgeInsetMax = 10f,
            textAir = 8f,
            readingColumnMaxWidth = 1068f,
            readingGutter = 16f,
        )

        /** Top of an open group of [openHeight]: the band's start when it hangs from the top,
         * otherwise centred in the band (never above its start). */
        fun top(band: ClosedFloatingPointRange<Float>, openHeight: Float, hangsFromTop: Boolean): Float {
            if (hangsFromTop) return band.start
            val free = band.endInclusive - band.start - openHeight
            // A group taller than the band makes free negative, so it is pinned to the band's
            // start and overflows downward only.
            return band.start + maxOf(0f, free / 2)
        }

        /** Smallest whole inset (up to [reach]) at which the page's text starts at or beyond [reach]. */
        fun pdfInset(reach: Float, viewWidth: Float, viewHeight: Float, page: ReaderPdfPageFit): Float {
            fun clears(inset: Float): Boolean = inset + page.textStart(viewWidth - inset, viewHeight) >= reach
            var inset = 0f
            // A non-positive reach or an unmeasured view returns 0 without consulting the page.
            if (!(reach <= 0f) && !(viewWidth <= 0f) && !(viewHeight <= 0f)) {
                // Steps one unit at a time, narrowing the width passed to textStart, and stops at
                // the first inset that clears or is no longer below reach. A fractional reach can
                // therefore end one step above it.
                while (!clears(inset) && inset < reach) inset += 1f
            }
            return inset
        }

        fun shownByDefault(compact: Boolean): Boolean = !compact
    }
}
