/*
 * Maps gestures on the reading bookmark control: a long press opens a menu through the caller's
 * flag, and a plain tap runs the bookmark callback.
 */
package com.bradania.zotero.reading

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ReadingBookmarkTapHandler(
    private val menuDelegate: MutableState<Boolean>,
    private val onBookmark: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = { menuDelegate.value = true },
            onTap = { onBookmark() }
        )
    }
}
