package com.bradania.zotero.reader

/**
 * The band-link button of a pane: whether it is linked, and what a tap does.
 */
class PaneBandLink(val linked: Boolean, val onToggle: () -> Unit)
