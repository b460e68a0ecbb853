package com.bradania.zotero.billing

/** Sends the sign-in code again. */
internal suspend fun resendEmailCode() {
    // Errors from resend are not handled here and reach the caller.
    EmailSignIn.resend()
}
