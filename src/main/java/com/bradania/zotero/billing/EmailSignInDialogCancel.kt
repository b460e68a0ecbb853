package com.bradania.zotero.billing

/** Cancels the email sign-in. */
internal fun cancelEmailSignIn() = EmailSignIn.cancel()
