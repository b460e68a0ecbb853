package com.bradania.zotero.settings

/**
 * Callback form of reassign; it does nothing unless a Taken conflict is parked.
 */
private class ReassignShortcut(private val receiver: ShortcutRecorder) : () -> Unit {
    override fun invoke() {
        receiver.reassign()
    }
}
