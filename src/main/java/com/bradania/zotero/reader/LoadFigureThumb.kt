package com.bradania.zotero.reader

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/** Render one figure crop for the strip and store it in the thumbnail state. */
internal suspend fun loadFigureThumb(
    controller: ReaderController,
    entry: ReaderStructure.FigureEntry,
    state: MutableState<Bitmap?>,
) {
    // The state changes only after the crop returns, so a cancelled load leaves it unchanged.
    state.value = controller.structure.figureCrop(entry, 900)
}
