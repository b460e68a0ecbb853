/*
 * Central Zotero settings. The API and relay bases come from system properties, with fallbacks,
 * and are read again on every access. The OAuth token URLs are built on the relay base. isCallback
 * and authorizeUrl handle the two ends of the OAuth authorize step.
 */
package com.bradania.zotero.zotero

import android.net.Uri
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.util.ClientPlatform

object ZoteroConfig {

    /**
     * Relay proxy base URL.
     */
    private val proxyBase: String
        get() = (System.getProperty(RELAY_BASE_PROPERTY) ?: "https://relay.example").trimEnd('/') + "/api/zotero"

    /** The system property that points the Web API at another server, e.g. a replacement on this machine. */
    const val API_BASE_PROPERTY = "bradania.zotero.apiBase"

    /** The system property that points the sign-in relay at another server. */
    const val RELAY_BASE_PROPERTY = "bradania.zotero.relayBase"

    /** The Zotero Web API, unless [API_BASE_PROPERTY] names another server. */
    val API_BASE: String
        get() = System.getProperty(API_BASE_PROPERTY) ?: "https://api.zotero.org"

    const val API_VERSION = "3"

    /**
     * Built from the relay base, so it follows RELAY_BASE_PROPERTY on each read, after a trailing
     * slash is trimmed from that base.
     */
    val OAUTH_REQUEST_URL: String
        get() = "$proxyBase/request-token"

    val OAUTH_ACCESS_URL: String
        get() = "$proxyBase/access-token"

    const val OAUTH_AUTHORIZE_URL = "https://www.zotero.org/oauth/authorize"

    /** OAuth callback. */
    const val OAUTH_CALLBACK = "bradania-zotero://oauth/callback"

    val CLIENT_HEADER: String
        get() = "read-android/1.0.5 (6)"

    /**
     * Cases are checked in order, so off Android even the ZOTERO edition gets the -Desktop form.
     * On Android, ZOTERO uses USER_AGENT and other editions use the -Android form.
     */
    val BRADANIA_USER_AGENT: String
        get() = when {
            !ClientPlatform.isAndroid ->
                BradaniaEdition.current.userAgentProduct + "-Desktop/" + "1.0.5"
            BradaniaEdition.current == BradaniaEdition.ZOTERO ->
                USER_AGENT
            else ->
                BradaniaEdition.current.userAgentProduct + "-Android/" + "1.0.5"
        }

    const val USER_AGENT = "Bradania-Android/0.1"

    const val PAGE_LIMIT = 100

    const val PAGE_CAP = 10_000

    fun isCallback(url: Uri): Boolean {
        val cb = Uri.parse(OAUTH_CALLBACK)
        // Only scheme, host and path are compared, so query parameters on the returned URL don't
        // affect the match.
        return url.scheme == cb.scheme &&
            url.host == cb.host &&
            url.path == cb.path
    }

    /**
     * Appends the request token and fixed library, notes, write and all-groups access parameters
     * to the authorize URL.
     */
    fun authorizeUrl(requestToken: String): String =
        Uri.parse(OAUTH_AUTHORIZE_URL).buildUpon()
            .appendQueryParameter("oauth_token", requestToken)
            .appendQueryParameter("library_access", "1")
            .appendQueryParameter("notes_access", "1")
            .appendQueryParameter("write_access", "1")
            .appendQueryParameter("all_groups", "write")
            .build()
            .toString()
}
