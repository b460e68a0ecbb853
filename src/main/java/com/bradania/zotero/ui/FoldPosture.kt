package com.bradania.zotero.ui

import androidx.window.layout.FoldingFeature

/**
 * The geometry and state of one folding feature, decoupled from `androidx.window`.
 */
data class FoldPosture(
    val bounds: FoldRect,
    /** The hinge axis runs vertically, dividing panels side by side. */
    val vertical: Boolean,
    /** The device is in the half-opened state. */
    val halfOpened: Boolean,
    /** The feature splits the window into separate areas. */
    val separating: Boolean,
    /** The feature fully occludes the window beneath it. */
    val occludes: Boolean,
) {
    companion object {
        fun from(feature: FoldingFeature): FoldPosture {
            val b = feature.bounds
            // Bounds are copied into a FoldRect so the posture holds no androidx.window type.
            return FoldPosture(
                bounds = FoldRect(b.left, b.top, b.right, b.bottom),
                vertical = feature.orientation == FoldingFeature.Orientation.VERTICAL,
                halfOpened = feature.state == FoldingFeature.State.HALF_OPENED,
                separating = feature.isSeparating,
                occludes = feature.occlusionType == FoldingFeature.OcclusionType.FULL,
            )
        }
    }
}
