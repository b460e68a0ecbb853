/*
 * Turns off keepScreenOn on the view when its effect is disposed, letting the screen sleep.
 */
package com.bradania.zotero.ai

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

private class NoteOrganizeScreenOnDisposable(private val view: View) :
    DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
