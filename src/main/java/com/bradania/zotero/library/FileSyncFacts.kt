package com.bradania.zotero.library

import android.content.Context
import com.bradania.zotero.filesync.FileSyncMode
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.filesync.WebDavHint
import com.bradania.zotero.webdav.ServerUrl
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Everything that decides what a paper without a local PDF does, gathered in
 * one place.
 *
 * Only [of] reads the stored settings, so the decisions below are pure.
 */
data class FileSyncFacts(
    val myLibrary: Boolean,
    val mode: FileSyncMode,
    val hasServer: Boolean,
    val hasPassword: Boolean,
    val server: ServerUrl?,
    /**
     * The catalogue already knows this file is missing from storage
     * ([ZoteroClient.RemoteDocument.isPdfMissingFromStorage]).
     */
    val neverSynced: Boolean = false,
    /** Whether the [WebDavHint] applies to this paper in My Library. */
    val hintApplies: Boolean = false,
) {
    /**
     * Group libraries never count as WebDAV, whatever mode is stored.
     */
    val webDavChosen: Boolean get() = myLibrary && mode == FileSyncMode.WEBDAV

    val webDavSetUp: Boolean get() = hasServer && hasPassword

    /** A server is configured but its password is missing. */
    val passwordOnlyMissing: Boolean get() = hasServer && !hasPassword

    /**
     * What applies when the file is not in storage. [neverSynced] is checked first,
     * because no configuration explains a file that was never uploaded.
     */
    val notInStorage: NotInStorage
        get() = when {
            // Order is significant: each case applies only when every earlier one is false.
            neverSynced -> NotInStorage.NEVER_SYNCED
            // Either a missing server or a missing password lands here.
            webDavChosen && !webDavSetUp -> NotInStorage.WEBDAV_UNUSABLE
            webDavChosen -> NotInStorage.NOT_ON_SERVER
            // Reached only when WebDAV isn't chosen. hintApplies is already false outside My
            // Library.
            hintApplies -> NotInStorage.WEBDAV_HINT
            else -> NotInStorage.ZOTERO_STORAGE
        }

    enum class NotInStorage {
        /** The file was never uploaded. */
        NEVER_SYNCED,

        /** WebDAV is chosen but not fully set up. */
        WEBDAV_UNUSABLE,

        /** WebDAV is chosen and set up, but the file is not on the server. */
        NOT_ON_SERVER,

        /** The WebDAV hint applies. */
        WEBDAV_HINT,

        /** None of the above. */
        ZOTERO_STORAGE,
    }

    companion object {
        /**
         * With no [doc], [neverSynced] and [hintApplies] are both false.
         */
        fun of(
            context: Context,
            userId: String,
            doc: ZoteroClient.RemoteDocument? = null,
            // A null or empty group means My Library.
            groupId: String? = doc?.groupId,
        ): FileSyncFacts {
            // This is the only read of stored settings; everything derived from the result is
            // pure.
            val state = WebDavAccounts.state(context, userId)
            // An empty group id counts as My Library, just as null does.
            val myLibrary = groupId.isNullOrEmpty()
            // WebDavHint.applies is consulted only when there is a doc and it is in My Library.
            return FileSyncFacts(
                myLibrary = myLibrary,
                mode = state.settings.mode,
                hasServer = state.settings.hasServer,
                hasPassword = state.hasPassword,
                server = state.settings.server,
                neverSynced = doc != null && doc.isPdfMissingFromStorage,
                hintApplies = doc != null && myLibrary && WebDavHint.applies(context, userId, doc),
            )
        }
    }
}
