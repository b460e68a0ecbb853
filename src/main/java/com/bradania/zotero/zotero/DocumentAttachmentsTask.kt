/*
 * Fetches a library's attachment items as JSON through getAllPages. On each progress callback it
 * stores the running total in attachmentsReceived, then calls documentsProgressReport with
 * onProgress, topReceived and that counter.
 */
package com.bradania.zotero.zotero

import java.util.concurrent.atomic.AtomicInteger

internal suspend fun ZoteroClient.fetchDocumentAttachments(
    lib: String,
    attachmentsReceived: AtomicInteger,
    onProgress: (Int) -> Unit,
    topReceived: AtomicInteger,
): ZoteroTransport.Pages =
    transport.getAllPages(
        path = "$lib/items",
        query = listOf("itemType" to "attachment", "format" to "json"),
        onProgress = { total ->
            attachmentsReceived.set(total)
            documentsProgressReport(onProgress, topReceived, attachmentsReceived)
        },
    )
