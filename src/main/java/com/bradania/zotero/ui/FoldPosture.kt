package com.bradania.zotero.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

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

/**
 * The posture of the first folding feature of the current window, or `null`
 * when there is none or the context has no activity.
 */
@Composable
fun rememberFoldPosture(): State<FoldPosture?> {
    val context = LocalContext.current
    // Keyed on the context so the flow is built once per context; building it on every
    // recomposition would restart the collection.
    val postures: Flow<FoldPosture?> = remember(context) {
        val activity = context.findActivity()
        // Without an activity there is no window to watch, so a single null is emitted and no fold
        // is ever reported.
        if (activity == null) {
            flowOf(null)
        } else {
            WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity).map { info ->
                info.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()
                    ?.let { FoldPosture.from(it) }
            }
        }
    }
    // Starts as null, so the first frames lay out as if there were no fold. Collection pauses
    // while the lifecycle is below STARTED.
    return postures.collectAsStateWithLifecycle(initialValue = null)
}

/** Unwraps context wrappers until an [Activity] is found. */
private fun Context.findActivity(): Activity? {
    var current = this
    // The Activity check runs before unwrapping because an Activity is itself a ContextWrapper.
    // The loop ends at the first context that is not a wrapper.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
