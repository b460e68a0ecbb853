package com.bradania.zotero.billing

/** Signs out of the email account (the account settings' sign-out action). */
internal suspend fun signOutEmailAccount() {
    // Callers need a coroutine, and any exception from signOut reaches them.
    EmailSignIn.signOut()
}
