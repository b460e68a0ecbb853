package com.bradania.zotero.companion

import java.io.IOException

/**
 * The file is protected and needs a password, or the given password does not open it.
 */
class PasswordRequiredException(val wrongPassword: Boolean) : IOException(
    if (wrongPassword) "wrong password" else "password required"
)
