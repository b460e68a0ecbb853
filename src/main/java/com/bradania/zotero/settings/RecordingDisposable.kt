package com.bradania.zotero.settings

import androidx.compose.runtime.DisposableEffectResult

import com.bradania.zotero.keys.KeyBindings

private class RecordingDisposable : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so the flag is cleared however recording ends.
     */
    override fun dispose() {
        KeyBindings.recording = false
    }
}
