package com.bradania.zotero.reader

import androidx.compose.runtime.DisposableEffectResult
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.themes.ThemeReveals

/**
 * The reveal given here must equal the one installed in ThemeReveals.inReader, or dispose never
 * clears it.
 */
internal class ReaderRevealDisposer(
    private val reveal: (NoteSource, Analytics.OpenVia) -> Unit,
) : DisposableEffectResult {
    /** Clears this reader's reveal on leaving the composition; an
     *  equality check guards against clearing a newer reader that
     *  already installed its own. */
    override fun dispose() {
        if (ThemeReveals.inReader == reveal) {
            ThemeReveals.inReader = null
        }
    }
}
