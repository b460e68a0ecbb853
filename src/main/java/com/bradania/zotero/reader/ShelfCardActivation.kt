package com.bradania.zotero.reader

/**
 * What a card does when tapped: act on every pane, or only the active one.
 */
enum class ShelfCardActivation { BOTH_PANES, ACTIVE_PANE }
