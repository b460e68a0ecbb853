package com.bradania.zotero.ai

import java.net.URI
import java.util.Locale

/**
 * A user-chosen model: where it lives, how to speak to it, and the credential to use.
 *
 * [toString] never prints the [key] itself.
 */
data class OwnKeyEndpoint(
    val dialect: OwnKeyProvider.Dialect,
    val baseUrl: String,
    val model: String,
    val key: String?,
    /** UI copy only. */
    val providerName: String,
) {
    /** Lowercased host, with its port when the URL names one. */
    val host: String
        get() = hostOf(baseUrl)

    /** Recipient id, per host rather than per host and model. */
    val localityId: String
        get() = "user_key:$host"

    /** Provider name, then model, joined by [SEPARATOR]. */
    val displayName: String
        get() = "$providerName$SEPARATOR$model"

    /** Provenance stamp for a translation this endpoint wrote, naming the host and the model. */
    val stampID: String
        get() = "$STAMP_PREFIX$host/$model"

    /**
     * The key is shown only as "<key>" or "none", and providerName is left out.
     */
    override fun toString(): String =
        "OwnKeyEndpoint($dialect, $baseUrl, $model, key=${if (key == null) "none" else "<key>"})"

    companion object {
        const val SEPARATOR = " · "

        const val STAMP_PREFIX = "ownkey:"

        /**
         * An unparseable URL, or one without a host, yields an empty host instead of throwing.
         */
        fun hostOf(url: String): String {
            val uri = runCatching { URI(url) }.getOrNull() ?: return ""
            val host = uri.host?.lowercase(Locale.ROOT) ?: return ""
            val port = uri.port
            // URI.port is -1 when absent, so only an explicit port is kept; the same server
            // written with and without ":443" gives two hosts.
            return if (port >= 0) "$host:$port" else host
        }
    }
}
