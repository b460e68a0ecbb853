package com.bradania.zotero.reader

/**
 * Report to the workspace how much of the rail is covered, and on which side
 * ([leftHanded]).
 */
internal fun applyRailCover(workspace: ReaderWorkspace, leftHanded: Boolean, railCoverPx: Float) {
    // The cover is in pixels; the side passes through unchanged.
    workspace.setRailCover(leftHanded, railCoverPx)
}
