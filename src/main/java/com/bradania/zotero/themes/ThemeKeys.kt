/*
 * Maps a key action onto theme-outline operations on the host and reports whether it was consumed.
 * Selecting, moving and opening the source go straight to the host, while escape and the theme
 * toggle may close the sheet.
 */
package com.bradania.zotero.themes

import com.bradania.zotero.keys.KeyAction
import com.bradania.zotero.observability.Analytics

fun themeOutlineKey(
    action: KeyAction,
    host: ThemeHost,
    inSheet: Boolean,
    close: () -> Unit = {},
): Boolean {
    val selected = host.selectedBlockId
    // Outside the sheet, keys act only when a block is selected.
    if (!inSheet && selected == null) return false

    when (action) {
        KeyAction.OUTLINE_SELECT_UP -> return host.selectStep(-1)
        KeyAction.OUTLINE_SELECT_DOWN -> return host.selectStep(1)
        KeyAction.OUTLINE_MOVE_UP -> return host.moveSelected(-1)
        KeyAction.OUTLINE_MOVE_DOWN -> return host.moveSelected(1)
        KeyAction.OUTLINE_OPEN_SOURCE -> return host.openSelectedSource()
        // Escape first clears a selection; only with nothing selected does it close the sheet.
        KeyAction.OUTLINE_ESCAPE -> {
            if (selected != null) {
                host.select(null)
                return true
            }
            if (inSheet) {
                close()
                return true
            }
            return false
        }
        KeyAction.TOGGLE_THEME -> {
            if (inSheet) {
                close()
                return true
            }
            return false
        }
        else -> return false
    }
}

fun noteOutlineMovedByKey() {
    Analytics.featureUsed(Analytics.Feature.THEME_OUTLINE_MOVED, Analytics.Via.KEY, Analytics.Surface.THEME)
}
