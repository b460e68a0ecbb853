package com.bradania.zotero.reading

import androidx.compose.runtime.DisposableEffectResult

/** Releases the read-aloud controller on dispose. */
internal class ReadAloudReleaseEffect(private val readAloud: ReadAloudController) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() = readAloud.release()
}
