package com.bradania.zotero.reader

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroConflictException
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor

/**
 * Where the reading last left off, per attachment.
 *
 * The position is a single Zotero library setting keyed by the attachment, so it
 * rides the ordinary settings sync. The versioned write keeps two devices from
 * stomping each other: a conflicting write never lands blindly. The local
 * version sidecar is kept per user id.
 */
class ReadingPositionSync(
    appContext: Context,
    private val client: ZoteroClient,
) {
    /**
     * The file name carries the user id, so one user's versions are never read for another.
     */
    private val prefs: SharedPreferences = appContext.applicationContext.getSharedPreferences(
        AccountStore.prefsName("reading_position_versions", client.userId),
        Context.MODE_PRIVATE,
    )

    private data class Remote(val pageIndex: Int, val version: Int)

    /** The last page seen or recorded for each setting key. */
    private val seenPages = ConcurrentHashMap<String, Int>()

    /**
     * The page this attachment was last left on, when the synced position moved
     * since this device last looked. Null when there is nothing new, when signed
     * out, or when the fetch fails.
     */
    suspend fun pull(context: ZoteroSyncContext): Int? {
        if (!client.isSignedIn) return null
        val setting = ZoteroClient.lastPageIndexSettingKey(context.groupId, context.attachmentKey)
        // A failed fetch leaves the remembered version where it was, so the next
        // open tries again.
        val remote = fetchRemote(setting) ?: return null
        val known = knownVersion(setting)
        // Remembered before returning, so repeating the pull with no remote change yields null.
        remember(setting, remote.version)
        seenPages[setting] = remote.pageIndex
        // Only a version newer than the remembered one counts as news. With remembered 5, remote 5
        // gives null and remote 7 gives its page. With nothing remembered, the page is always
        // reported.
        return remote.pageIndex.takeIf { known == null || remote.version > known }
    }

    /**
     * The page this attachment was last recorded on, whatever the version check
     * decided.
     */
    fun lastSeenPage(context: ZoteroSyncContext): Int? =
        seenPages[ZoteroClient.lastPageIndexSettingKey(context.groupId, context.attachmentKey)]

    /**
     * Records [pageIndex] as the reading position for this attachment, returning
     * the page actually recorded. Writes against the known version (0 when none
     * is known); on a version conflict it fetches the remote position and, unless
     * that is newer, tries again, up to two attempts in all. When the remote
     * already holds a newer page, that page is what comes back. Null when signed
     * out, on a failure, or when the attempts run out.
     */
    suspend fun push(context: ZoteroSyncContext, pageIndex: Int): Int? {
        if (!client.isSignedIn) return null
        val setting = ZoteroClient.lastPageIndexSettingKey(context.groupId, context.attachmentKey)
        // At most two writes: the first against the remembered version, the second against the
        // version learned from the conflict fetch.
        repeat(2) {
            // With no remembered version, the write goes against 0.
            val version = knownVersion(setting) ?: 0
            try {
                val stored = client.putSetting(setting, pageIndex, version)
                remember(setting, stored)
                seenPages[setting] = pageIndex
                return pageIndex
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (conflict: ZoteroConflictException) {
                // Someone wrote between our read and write: honour the newer page
                // rather than pushing an older one over it.
                val remote = fetchRemote(setting) ?: return null
                remember(setting, remote.version)
                seenPages[setting] = remote.pageIndex
                // A remote version that is not newer than the one written against falls through to
                // the retry, which now writes against the remote version.
                if (remote.version > version) return remote.pageIndex
            } catch (failure: Exception) {
                return null
            }
        }
        return null
    }

    /** The attachment's synced page and its version, or null when there is none. */
    private suspend fun fetchRemote(setting: String): Remote? {
        // A failed fetch or a missing setting reads as no position.
        val stored = runCatching { client.settings()[setting] }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull() ?: return null
        val page = integerValue(stored.value) ?: return null
        return Remote(page, stored.version)
    }

    /**
     * The contains check separates a version never remembered from a remembered version of 0.
     */
    private fun knownVersion(setting: String): Int? =
        if (prefs.contains(setting)) prefs.getInt(setting, 0) else null

    private fun remember(setting: String, version: Int) {
        prefs.edit { putInt(setting, version) }
    }

    companion object {
        /**
         * A page index out of a decoded setting body, or null when the value is
         * not a whole number in Int range. Accepts numbers of any type and
         * numeric strings.
         */
        internal fun integerValue(value: Any?): Int? = when (value) {
            is Int -> value
            is Long -> value.takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }?.toInt()
            is Double -> value.takeIf {
                // Rejects NaN, infinities, fractions and out-of-range values: 3.0 gives 3, while
                // 3.5 and 3e10 give null.
                it.isFinite() && it == floor(it) && it in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble()
            }?.toInt()
            is Float -> integerValue(value.toDouble())
            is Number -> integerValue(value.toDouble())
            is String -> value.trim().toIntOrNull()
            else -> null
        }
    }
}
