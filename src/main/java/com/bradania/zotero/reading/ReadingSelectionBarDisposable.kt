/*
 * Acts as a disposable effect's cleanup, clearing the guide session's noted selection with null
 * whenever the effect leaves composition or restarts.
 */
package com.bradania.zotero.reading

import androidx.compose.runtime.DisposableEffectResult
import com.bradania.zotero.reading.guide.ReadingGuideSession

internal class ReadingSelectionBarDisposable(
    private val guide: ReadingGuideSession
) : DisposableEffectResult {
    override fun dispose() {
        guide.noteSelection(null)
    }
}
