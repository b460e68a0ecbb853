package com.bradania.zotero.billing

import androidx.compose.runtime.MutableState

/** Verifies the sign-in code currently held in [code]. */
internal suspend fun confirmEmailCode(code: MutableState<String>) {
    // Reads the state once, so later edits don't affect this verification.
    EmailSignIn.verify(code.value)
}
