/*
 * API exception with code 401 by default and a signedOut flag.
 */
package com.bradania.zotero.zotero

class ZoteroAuthException(
    code: Int = 401,
    message: String,
    val signedOut: Boolean = false,
) : ZoteroApiException(code, message)
