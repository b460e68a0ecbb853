/*
 * Result of a lifecycle resume/pause effect that keeps the effect's scope; its callback runs when
 * the lifecycle pauses or the effect leaves the composition.
 */
package com.bradania.zotero.reader

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class ReaderPauseEffect(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        val owner = scope as LifecycleOwner
    }
}
