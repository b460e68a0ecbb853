package com.bradania.zotero.settings

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.nativeKeyEvent

/**
 * Route a Compose [KeyEvent] into the recorder; a key press is passed as 0, anything else as 1.
 */
private class RecorderKeyHandler(private val recorder: ShortcutRecorder) : (KeyEvent) -> Boolean {
    /**
     * Every event counts as consumed, since onKey always returns true; key-up arrives as 1 and is
     * swallowed unrecorded.
     */
    override fun invoke(event: KeyEvent): Boolean = recorder.onKey(
        event.nativeKeyEvent.keyCode,
        event.nativeKeyEvent.metaState,
        if (event.type != KeyEventType.KeyDown) 1 else 0,
    )
}
