package com.bradania.zotero.billing

/** Returns to the address step of the sign-in. */
internal fun backToEmailSignIn() = EmailSignIn.backToEmail()
