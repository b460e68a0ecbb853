/*
 * Turns sheet key events into chords, looks them up in the theme bindings and then the window
 * bindings, and runs the action through themeOutlineKey with the close callback.
 */
package com.bradania.zotero.themes

import androidx.compose.ui.input.key.KeyEvent
import com.bradania.zotero.keys.Chord
import com.bradania.zotero.keys.KeyBindings
import com.bradania.zotero.keys.KeyScope

internal class ThemeSheetKeyHandler(
    private val host: ThemeHost,
    private val onClose: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        val chord = Chord.of(native.keyCode, native.metaState, native.action) ?: return false
        // While a block is being edited, keys are left unconsumed.
        if (host.editingBlock) return false
        val action = KeyBindings.actionFor(KeyScope.THEME, chord)
            ?: KeyBindings.actionFor(KeyScope.WINDOW, chord)
            ?: return false
        val consumed = themeOutlineKey(action, host, true, onClose)
        // Usage is noted only on the first press, not on auto-repeats.
        if (consumed && native.repeatCount == 0) KeyBindings.noteUsed(action)
        return consumed
    }
}
