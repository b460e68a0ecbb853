package com.bradania.zotero.sync

import android.content.Context
import android.content.SharedPreferences
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Durable record of a staged (not-yet-committed) document create.
 * Account-scoped under the "pending_add" preferences namespace.
 *
 * [groupId] is where the item was committed (null = user library).
 * [stage] is the wire name of the last reached [ZoteroClient.PdfAddStage].
 */
class PendingAddStore(context: Context, userId: String = AccountStore.activeIdOrAnonymous) {
    data class Pending(
        val id: String,
        val groupId: String?,
        val fileId: String? = null,
        val workId: String? = null,
        val attachmentKey: String? = null,
        val stage: String? = null,
        /** Upload mtime in epoch millis. */
        val mtimeMs: Long? = null,
    ) {
        /** True when the stored stage is known and is a WebDAV stage. */
        val isWebDav: Boolean get() = ZoteroClient.PdfAddStage.of(stage)?.isWebDav == true

        /** True when the add stored to WebDAV and the record names its
         * upload fully enough to resume. */
        val canResume: Boolean
            get() = isWebDav && attachmentKey != null && workId != null && mtimeMs != null
    }

    private val prefs = context.getSharedPreferences(AccountStore.prefsName("pending_add", userId), Context.MODE_PRIVATE)

    /** The stored record, or null when nothing is pending; setting null removes it. */
    var pending: Pending?
        get() {
            // The id marks whether a record exists: if it is missing or empty, the other keys are
            // ignored.
            val id = prefs.getString(KEY_ID, null)?.ifEmpty { null } ?: return null
            return Pending(
                id = id,
                groupId = prefs.getString(KEY_GROUP, null)?.ifEmpty { null },
                fileId = prefs.getString(KEY_FILE, null)?.ifEmpty { null },
                workId = prefs.getString(KEY_WORK, null)?.ifEmpty { null },
                attachmentKey = prefs.getString(KEY_ATTACHMENT, null)?.ifEmpty { null },
                stage = prefs.getString(KEY_STAGE, null)?.ifEmpty { null },
                mtimeMs = prefs.getLong(KEY_MTIME, 0L).takeIf { it > 0L },
            )
        }
        set(value) {
            prefs.edit().apply {
                if (value == null) {
                    KEYS.forEach { remove(it) }
                } else {
                    putString(KEY_ID, value.id)
                    putOrRemove(KEY_GROUP, value.groupId)
                    putOrRemove(KEY_FILE, value.fileId)
                    putOrRemove(KEY_WORK, value.workId)
                    putOrRemove(KEY_ATTACHMENT, value.attachmentKey)
                    putOrRemove(KEY_STAGE, value.stage)
                    // Removed rather than stored as 0, so reading it back gives null.
                    if (value.mtimeMs == null) remove(KEY_MTIME) else putLong(KEY_MTIME, value.mtimeMs)
                }
                // apply() updates the in-memory values at once, so a following read sees this
                // write before it reaches disk.
                apply()
            }
        }

    /** Clears only when the stored record still names [id]. */
    fun clear(id: String) {
        // Compares ids so that finishing an older add cannot wipe a newer add's record. This is
        // two separate steps, not one atomic check-and-clear.
        if (pending?.id == id) pending = null
    }

    /** Overwrites the stored record only when the slot still names the same
     * item the caller holds — see [clear]. */
    fun update(value: Pending) {
        if (pending?.id == value.id) pending = value
    }

    private fun SharedPreferences.Editor.putOrRemove(key: String, value: String?) {
        // Empty strings are removed so they read back as null, matching the getter's ifEmpty.
        if (value.isNullOrEmpty()) remove(key) else putString(key, value)
    }

    private companion object {
        /**
         * These names are persisted. Renaming one orphans records that are already stored.
         */
        const val KEY_ID = "documentId"
        const val KEY_GROUP = "groupId"
        const val KEY_FILE = "fileId"
        const val KEY_WORK = "workId"
        const val KEY_ATTACHMENT = "attachmentKey"
        const val KEY_STAGE = "stage"
        const val KEY_MTIME = "mtime"
        val KEYS = listOf(KEY_ID, KEY_GROUP, KEY_FILE, KEY_WORK, KEY_ATTACHMENT, KEY_STAGE, KEY_MTIME)
    }
}
