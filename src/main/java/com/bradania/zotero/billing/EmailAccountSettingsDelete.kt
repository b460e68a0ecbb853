package com.bradania.zotero.billing

/** Deletes the email account (the account settings' delete action). */
internal suspend fun deleteEmailAccount() {
    // Exceptions from deleteAccount are not caught here and reach the caller.
    EmailSignIn.deleteAccount()
}
