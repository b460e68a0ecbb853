package com.bradania.zotero.reader

/** Visible-slot bounds of the left and the right pane. */
data class PaneSlots(val leftStart: Int, val leftEnd: Int, val rightStart: Int, val rightEnd: Int)
