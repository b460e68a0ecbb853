package com.bradania.zotero.reader.citation

import androidx.compose.ui.unit.IntOffset

/**
 * Placement for the citation popover: open below the tapped anchor unless there is no room, in
 * which case open it above; clamp to the window margins. Kept free of Compose layout so the
 * flip/clamp logic is testable — see [place].
 */
object CitationPopoverPlacement {

    /**
     * Popup offset: horizontally centred on the anchor, vertically below it unless it doesn't fit
     * there and above is the better side; both axes clamped to the window margins.
     */
    fun place(
        anchorLeft: Int,
        anchorTop: Int,
        anchorRight: Int,
        anchorBottom: Int,
        windowWidth: Int,
        windowHeight: Int,
        popupWidth: Int,
        popupHeight: Int,
        gap: Int,
        margin: Int,
    ): IntOffset {
        val anchorCenterX = (anchorLeft + anchorRight) / 2
        // coerceAtLeast keeps max >= margin when the popup is wider than the space inside the
        // margins, so x falls back to margin instead of throwing.
        val x = (anchorCenterX - popupWidth / 2).coerceIn(margin, (windowWidth - popupWidth - margin).coerceAtLeast(margin))

        val below = anchorBottom + gap
        val above = anchorTop - gap - popupHeight
        // && binds tighter than ||. Below is chosen when it fits, or when above would cross the
        // top margin and there is at least as much room below.
        val y = if (below + popupHeight <= windowHeight - margin || above < margin && windowHeight - anchorBottom >= anchorTop) {
            below
        } else {
            above
        }.coerceIn(margin, (windowHeight - popupHeight - margin).coerceAtLeast(margin))

        return IntOffset(x, y)
    }
}
