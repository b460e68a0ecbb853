package com.bradania.zotero.reader

import androidx.compose.ui.geometry.Offset

/**
 * The callbacks of a live-reorder gesture.
 *
 * [startsAt] tells whether a gesture may begin at a given position; it accepts
 * every position by default.
 *
 * [onTap] is called for a release without a lift. Left null, such a release is
 * ignored.
 */
class ReorderCallbacks(
    val onStart: () -> Boolean,
    val onDrag: (offset: Float) -> Unit,
    val onEnd: () -> Unit,
    val onCancel: () -> Unit,
    val onTap: (() -> Unit)? = null,
    val startsAt: (Offset) -> Boolean = { true },
)
