package com.bradania.zotero.library

import androidx.compose.runtime.DisposableEffectResult

import com.bradania.zotero.help.HintCenter

/** Clears the sign-in-page flag when the page leaves composition. */
class SignInPageDisposable : DisposableEffectResult {
    override fun dispose() {
        // This sets false unconditionally, even if another page set it since.
        HintCenter.signInPageUp = false
    }
}
