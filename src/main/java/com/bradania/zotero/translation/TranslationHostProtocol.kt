package com.bradania.zotero.translation

import android.content.Context
import androidx.core.content.edit
import java.util.UUID

/**
 * The translation host protocol's shared values: the Bonjour service type, the
 * HTTP API version root, the preferences file, and the host/URL text.
 */
object TranslationHostProtocol {

    /** The Bonjour service type a translation engine advertises and a client browses. */
    const val SERVICE_TYPE = "_bradania-translate._tcp"

    /** The HTTP API version root appended to a host's base URL. */
    const val API_ROOT = "/bradania/v1"

    /** The SharedPreferences file holding the device id. */
    const val PREFS = "translation_host"

    /** This device's stable identity, minted once and kept thereafter. */
    fun deviceId(context: Context): String {
        // MODE_PRIVATE keeps the id file readable by this app alone.
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The id is minted only when none is stored, so every later call returns the same string.
        return preferences.getString("deviceID", null) ?: UUID.randomUUID().toString().also {
            // The new id is stored before it is returned, so the next call reads it back instead
            // of minting another.
            preferences.edit { putString("deviceID", it) }
        }
    }

    /**
     * The host text for a URL: an IPv6 address is bracketed with its scope
     * suffix dropped, anything else is unchanged.
     */
    fun hostLiteral(address: String): String =
        if (address.contains(":")) "[" + address.substringBefore('%') + "]" else address

    /** The API base URL for a host, bracketing an IPv6 literal so its colons survive. */
    fun baseUrl(host: String, port: Int): String =
        "http://${hostLiteral(host)}:$port$API_ROOT"
}
