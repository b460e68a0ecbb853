package com.bradania.zotero.reader

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * What the trailing column beside the reader shows: exactly one occupant, or none.
 */
sealed interface ReaderTrailingColumn {
    object Theme : ReaderTrailingColumn

    object Manuscript : ReaderTrailingColumn

    /** A pinned figure, by its entry id. */
    data class Figure(val entryId: String) : ReaderTrailingColumn

    /**
     * Which claims give way so the paper keeps [MINIMUM_PAPER_WIDTH]: the sidebar and/or the
     * second pane.
     */
    data class Relief(
        val closeSidebar: Boolean = false,
        val collapseSecondPane: Boolean = false,
    )

    companion object {
        /** Narrowest paper the reader keeps before [relief] sheds the sidebar or second pane. */
        val MINIMUM_PAPER_WIDTH = Dp(640f)

        /**
         * The occupant to show: none when the column doesn't fit; Theme or Manuscript when
         * wanted and a paid or free surface allows it; otherwise the pinned figure, if any.
         */
        fun resolve(
            pinnedFigure: String?,
            themeWanted: Boolean,
            columnFits: Boolean,
            unlocksPaidSurfaces: Boolean,
            freeSurface: Boolean,
            manuscriptWanted: Boolean = false,
        ): ReaderTrailingColumn? =
            when {
                // Checked first, so a wanted Theme or a pinned figure still yields no column.
                !columnFits -> {
                    null
                }

                // Theme outranks Manuscript when both are wanted and allowed.
                themeWanted && (unlocksPaidSurfaces || freeSurface) -> {
                    Theme
                }

                manuscriptWanted && (unlocksPaidSurfaces || freeSurface) -> {
                    Manuscript
                }

                else -> {
                    // A wanted surface that isn't allowed falls through to the pinned figure, or
                    // to null when none is pinned.
                    pinnedFigure?.let(ReaderTrailingColumn::Figure)
                }
            }

        /** The column's width at a given [readerWidth]. */
        fun width(readerWidth: Dp): Dp = figureSlotWidth(readerWidth)

        /**
         * Which claims give way so the paper beside the column keeps [MINIMUM_PAPER_WIDTH]. If it
         * doesn't fit, an open sidebar closes, and side-by-side panes collapse when even the
         * sidebar-free half is too narrow.
         */
        fun relief(
            readerWidth: Dp,
            sidebarWidth: Dp?,
            twoPanes: Boolean,
        ): Relief {
            // The column's slot is taken off before the sidebar and panes divide what remains.
            val available = readerWidth - width(readerWidth)
            if (paperWidth(
                    available,
                    sidebarWidth,
                    sidebarShown = sidebarWidth != null,
                    sideBySide = twoPanes,
                ) >= MINIMUM_PAPER_WIDTH
            ) {
                return Relief()
            }
            // Any open sidebar is closed, even when collapsing the panes alone would suffice.
            // Panes collapse only if the sidebar-free half is still under the minimum. For
            // example, with 1200dp available, a 300dp sidebar and two panes: 450dp fails, and so
            // does 600dp, so both apply. Paper width after relief is not rechecked.
            return Relief(
                closeSidebar = sidebarWidth != null,
                collapseSecondPane =
                    twoPanes &&
                        paperWidth(
                            available,
                            sidebarWidth,
                            sidebarShown = false,
                            sideBySide = true,
                        ) < MINIMUM_PAPER_WIDTH,
            )
        }

        /**
         * Side-by-side panes each get half of what's left after the sidebar.
         */
        private fun paperWidth(
            available: Dp,
            sidebarWidth: Dp?,
            sidebarShown: Boolean,
            sideBySide: Boolean,
        ): Dp = (available - if (sidebarShown && sidebarWidth != null) sidebarWidth else 0.dp) / if (sideBySide) 2f else 1f
    }
}
