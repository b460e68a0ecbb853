/*
 * Exposes a client's apiKey() as a function, asked again on every call.
 */
package com.bradania.zotero.zotero

private class ApiKeyProvider(private val receiver: ZoteroClient) : () -> String {
    override fun invoke(): String =
        receiver.apiKey()
}
