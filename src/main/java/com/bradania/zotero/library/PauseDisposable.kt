package com.bradania.zotero.library

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Runs when the screen pauses or leaves composition; it does no cleanup.
 */
class PauseDisposable(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * This runs on every pause and again on disposal. The cast always succeeds because the scope
     * is a LifecycleOwner.
     */
    override fun runPauseOrOnDisposeEffect() {
        (scope as LifecycleOwner)
    }
}
