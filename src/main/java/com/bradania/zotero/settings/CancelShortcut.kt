package com.bradania.zotero.settings

/**
 * Callback form of cancel; it finishes without storing any change.
 */
private class CancelShortcut(private val receiver: ShortcutRecorder) : () -> Unit {
    override fun invoke() {
        receiver.cancel()
    }
}
