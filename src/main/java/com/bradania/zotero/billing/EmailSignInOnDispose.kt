package com.bradania.zotero.billing

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** On dispose, cancels the email sign-in if it is still open. */
class EmailSignInOnDispose(
    private val opened: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Cancels only while opened is true, so an already closed sign-in isn't cancelled again.
        if (opened.value) cancelEmailSignIn()
    }
}
