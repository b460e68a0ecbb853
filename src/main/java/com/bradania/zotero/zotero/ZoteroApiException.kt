/*
 * Exception for failed Zotero API calls, carrying a numeric code with its message.
 */
package com.bradania.zotero.zotero

open class ZoteroApiException(
    val code: Int,
    message: String,
) : Exception(message)
