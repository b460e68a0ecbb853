@file:JvmName("ReorderRowStateKt")

package com.bradania.zotero.reader

import android.animation.ValueAnimator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import com.bradania.zotero.ui.AppPrefs

/**
 * Whether reorder motion should animate: off in the user's "E-ink mode" and when the system has
 * animators disabled.
 */
fun reorderAnimates() = !AppPrefs.einkOptimized && ValueAnimator.areAnimatorsEnabled()

/** How far a grabbed cell is lifted while dragged. */
internal val REORDER_LIFT = 12.dp

/** Remembers a [ReorderRowState] bound to the composition scope its settle-springs launch in. */
@Composable
fun <K : Any> rememberReorderRowState(): ReorderRowState<K> {
    // This scope is cancelled when the call leaves composition, which stops any settle springs
    // still running.
    val scope = rememberCoroutineScope()
    // Keyed on the scope so a new scope brings a fresh state instead of one holding a cancelled
    // scope.
    return remember(scope) { ReorderRowState(scope) }
}
