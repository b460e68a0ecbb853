package com.bradania.zotero.ink

import androidx.compose.ui.geometry.Offset

/**
 * A stored stroke: its id, ARGB color and width, plus one point, time and pressure per sample.
 */
data class StoredStroke(
    val id: String,
    val colorArgb: Int,
    val width: Float,
    val points: List<Offset>,
    val times: List<Float>,
    val pressures: List<Float>,
)
