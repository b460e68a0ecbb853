package com.bradania.zotero.reader

/**
 * Motion constants shared by the places that reorder annotations.
 */
object ReorderMotion {

    /** How far, in dp, a row rises as it is lifted. */
    const val LIFT_DP = 12

    /** How long, in milliseconds, a lifted row takes to settle. */
    const val SETTLE_MS = 250
}
