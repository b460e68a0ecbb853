/*
 * Builds a JSON support snapshot for one account from its WebDAV state and linked-folder store,
 * reporting only flags, kinds and counts.
 */
package com.bradania.zotero.filesync

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.time.Instant

/**
 * A support snapshot of the file machinery: the sync mode, WebDAV settings flags and linked-folder
 * counts, without paths or credentials.
 */
object FileSyncDiagnostics {
    /**
     * putOpt leaves a key out when its value is null, so scheme, serverKind, verifiedAt and
     * provider appear only when set; verifiedAt is epoch milliseconds written as an ISO-8601
     * instant.
     */
    @Throws(JSONException::class)
    fun json(context: Context, userId: String): JSONObject {
        val state = WebDavAccounts.state(context, userId)
        val settings = state.settings
        // Stored rules or links that fail to parse as JSON are counted as zero.
        val linked = LinkedFilesStore(context, userId)
        // Read once so baseChosen and provider agree; an empty stored base counts as not chosen.
        val base = linked.base
        return JSONObject()
            .put("mode", settings.mode.wire)
            .put("webdav", JSONObject()
                .put("serverSet", settings.hasServer)
                .put("passwordStored", state.hasPassword)
                .putOpt("scheme", if (settings.hasServer) settings.scheme.wire else null)
                .putOpt("serverKind", settings.server?.kind?.wire)
                .put("verified", settings.verified)
                .putOpt("verifiedAt", settings.verifiedAt?.let { Instant.ofEpochMilli(it).toString() }))
            .put("linkedFiles", JSONObject()
                .put("baseChosen", base != null)
                .putOpt("provider", base?.let { LinkedFiles.provider(it).wire })
                .put("readerOnThisPlatform", LinkedFiles.access != null)
                .put("rules", linked.rules.size)
                .put("handLinks", linked.manualCount)
                .put("fileLinks", linked.fileLinkCount))
    }
}
