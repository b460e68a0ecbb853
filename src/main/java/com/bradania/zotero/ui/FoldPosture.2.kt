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
 * The fold of the device as far as it affects the layout: its orientation,
 * whether it separates the display, and where it lies in window pixels.
 */
data class FoldPosture(
    val vertical: Boolean,
    val separating: Boolean,
    val bounds: FoldRect,
) {
    /**
     * Copies the four edges into a plain FoldRect so the geometry in FoldSplit works without
     * Android types.
     */
    companion object {
        fun from(feature: FoldingFeature): FoldPosture = FoldPosture(
            vertical = feature.orientation == FoldingFeature.Orientation.VERTICAL,
            separating = feature.isSeparating,
            bounds = FoldRect(
                left = feature.bounds.left,
                top = feature.bounds.top,
                right = feature.bounds.right,
                bottom = feature.bounds.bottom,
            ),
        )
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
