package com.bradania.zotero.billing

import androidx.compose.runtime.MutableState

/** Requests a sign-in code for the address currently held in [address]. */
internal suspend fun sendEmailCode(address: MutableState<String>) {
    // The address is read once, so later edits don't change this request.
    EmailSignIn.sendCode(address.value)
}
