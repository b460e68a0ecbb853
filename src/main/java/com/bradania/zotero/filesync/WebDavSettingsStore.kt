/*
 * Keeps the WebDAV file-sync settings in a SharedPreferences file whose name
 * `AccountStore.prefsName` derives from PREFS and the user id. The `settings` property rebuilds a
 * whole immutable `Settings` from the stored keys on every read. Each write stores every field in
 * one edit, so callers change one field by copying the value and assigning it back. `dropVerified`
 * and `clear` work on the same file directly.
 */
package com.bradania.zotero.filesync

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.bradania.zotero.webdav.ServerKind
import com.bradania.zotero.webdav.ServerUrl
import com.bradania.zotero.zotero.AccountStore

/**
 * WebDAV server settings and setup-progress storage.
 *
 * Scoped per user: each user id gets its own preferences file.
 */
class WebDavSettingsStore(private val prefs: SharedPreferences) {

    constructor(context: Context, userId: String) : this(
        context.getSharedPreferences(AccountStore.prefsName(PREFS, userId), Context.MODE_PRIVATE)
    )

    data class Settings(
        val mode: FileSyncMode = FileSyncMode.ZOTERO,
        val scheme: ServerUrl.Scheme = ServerUrl.Scheme.HTTPS,
        val url: String = "",
        val username: String = "",
        val verified: Boolean = false,
        val verifiedAt: Long? = null,
        val serverKind: ServerKind? = null,
    ) {
        // Parsed again on every access. A url that does not parse gives null rather than an error,
        // which also makes `hasServer` false.
        val server: ServerUrl? get() = (ServerUrl.parse(scheme, url) as? ServerUrl.Parse.Ok)?.server
        val hasServer: Boolean get() = username.isNotEmpty() && server != null

        // Only mode, scheme, server kind and the verified flag are printed; url, username and
        // verifiedAt are left out.
        override fun toString(): String = "Settings(${mode.wire}, ${scheme.wire}, " +
            "${serverKind?.wire ?: "none"}, verified=$verified)"
    }

    /**
     * A missing or unknown scheme string falls back to HTTPS, and an unknown kind string gives a
     * null `serverKind`.
     */
    var settings: Settings
        get() = Settings(
            mode = FileSyncMode.of(prefs.getString(KEY_MODE, null)),
            scheme = ServerUrl.Scheme.entries
                .firstOrNull { it.wire == prefs.getString(KEY_SCHEME, null) }
                ?: ServerUrl.Scheme.HTTPS,
            url = prefs.getString(KEY_URL, null).orEmpty(),
            username = prefs.getString(KEY_USERNAME, null).orEmpty(),
            verified = prefs.getBoolean(KEY_VERIFIED, false),
            // A stored value of 0 (or none at all) means no timestamp.
            verifiedAt = prefs.getLong(KEY_VERIFIED_AT, 0L).takeIf { it > 0L },
            serverKind = ServerKind.entries
                .firstOrNull { it.wire == prefs.getString(KEY_KIND, null) },
        )
        set(value) {
            // All keys are set in one edit block, so a stored `Settings` is replaced as a whole.
            prefs.edit {
                putString(KEY_MODE, value.mode.wire)
                putString(KEY_SCHEME, value.scheme.wire)
                putString(KEY_URL, value.url)
                putString(KEY_USERNAME, value.username)
                putBoolean(KEY_VERIFIED, value.verified)
                // Removing the key makes the getter read 0 and report null. A verifiedAt of 0 or
                // below would also read back as null.
                if (value.verifiedAt == null) remove(KEY_VERIFIED_AT)
                else putLong(KEY_VERIFIED_AT, value.verifiedAt)
                if (value.serverKind == null) remove(KEY_KIND)
                else putString(KEY_KIND, value.serverKind.wire)
            }
        }

    /**
     * Drops an earlier verification without discarding anything else.
     */
    fun dropVerified() {
        // Writes only when the flag is currently true, so an already cleared flag causes no edit.
        if (prefs.getBoolean(KEY_VERIFIED, false)) {
            prefs.edit { putBoolean(KEY_VERIFIED, false) }
        }
    }

    /**
     * Removes every key in this file, so the next read of `settings` returns the `Settings()`
     * defaults.
     */
    fun clear() = prefs.edit { clear() }

    companion object {
        const val PREFS = "webdav"
        private const val KEY_MODE = "mode"
        private const val KEY_SCHEME = "scheme"
        private const val KEY_URL = "url"
        private const val KEY_USERNAME = "username"
        private const val KEY_VERIFIED = "verified"
        private const val KEY_VERIFIED_AT = "verifiedAt"
        private const val KEY_KIND = "serverKind"
    }
}
