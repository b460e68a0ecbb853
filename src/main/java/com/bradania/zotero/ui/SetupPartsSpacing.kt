package com.bradania.zotero.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The spacing of the setup-parts step list. The touch layout gives every step more room and
 * larger icons; the pointer layout keeps the list dense.
 */
data class SetupPartsSpacing(
    val stepPadding: Dp,
    val stepLineGap: Dp,
    val stepIcon: Dp,
    val detailsTop: Dp,
    val detailsPadding: Dp,
) {
    companion object {
        /**
         * Touch steps have no line gap and rely on 8dp padding instead, with details starting 8dp
         * below.
         */
        val TOUCH = SetupPartsSpacing(
            stepPadding = 8.dp,
            stepLineGap = 0.dp,
            stepIcon = 18.dp,
            detailsTop = 8.dp,
            detailsPadding = 10.dp,
        )

        /**
         * Pointer details sit directly under their step (detailsTop 0), with a 2dp gap between
         * lines.
         */
        val POINTER = SetupPartsSpacing(
            stepPadding = 4.dp,
            stepLineGap = 2.dp,
            stepIcon = 16.dp,
            detailsTop = 0.dp,
            detailsPadding = 6.dp,
        )
    }
}
