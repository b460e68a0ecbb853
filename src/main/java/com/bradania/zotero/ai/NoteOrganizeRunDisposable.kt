/*
 * Cancels the given run when its disposable effect is disposed.
 */
package com.bradania.zotero.ai

import androidx.compose.runtime.DisposableEffectResult

private class NoteOrganizeRunDisposable(private val run: NoteOrganizeRun) :
    DisposableEffectResult {
    override fun dispose() {
        run.cancel()
    }
}
