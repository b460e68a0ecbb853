/*
 * Fetches the thumbnail at index from the controller's structure, passing 540, and writes the
 * result into Compose state.
 */
package com.bradania.zotero.reader

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

suspend fun loadThumbnail(
    controller: ReaderController,
    index: Int,
    state: MutableState<Bitmap?>,
) {
    val bitmap = controller.structure.thumbnail(index, 540)
    state.value = bitmap
}
