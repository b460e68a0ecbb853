package com.bradania.zotero.zotero

import com.bradania.zotero.observability.DiagnosticLog
import okhttp3.Headers
import org.json.JSONException
import java.io.File
import java.io.IOException

/**
 * The read relay: a Zotero Web-API GET answered by a nearer Zotero instead of
 * the official server, while a [provider] is installed and available.
 * File streams are never relayed - [isRelayableRead] excludes `/file` and
 * `/file/...` paths.
 */
object ZoteroReadRelay {

    private const val VERSION_HEADER = "Last-Modified-Version"

    /** Until this wall time the nearer Zotero is treated as unreachable. */
    @Volatile private var downUntil = 0L

    /**
     * With downUntil at 0 this is false, because the wall clock is always past zero.
     */
    val lineDown: Boolean get() = System.currentTimeMillis() < downUntil

    fun noteLineDown() {
        // Each call restarts the 60-second window from now; calls do not add up.
        downUntil = System.currentTimeMillis() + 60_000L
    }

    fun clearLineDown() {
        downUntil = 0L
    }

    class Answer(val status: Int, val headers: Map<String, String>, val body: String)

    /**
     * Issues reads against the nearer Zotero; throws IOException when it is not
     * reachable right now.
     */
    interface Provider {
        fun available(): Boolean

        /**
         * Only IOException is treated as "no answer" by relayed; a JSONException propagates to its
         * caller.
         */
        @Throws(IOException::class, JSONException::class)
        fun get(path: String, query: List<Pair<String, String>>): Answer

        /** Writes the attachment file for [key] into [destination]. */
        @Throws(IOException::class, JSONException::class)
        fun file(key: String, groupId: String?, destination: File)
    }

    /** The nearer Zotero's reader; null when none is installed. */
    @Volatile var provider: Provider? = null

    /** Whether a request for ([method], [path]) would be answered by the nearer
     *  Zotero: a relayable GET and an installed, available provider. */
    internal fun answers(method: String, path: String): Boolean {
        // These checks match the first ones in relayed, so answers predicts relayed up to the
        // provider's own reply. The cheap checks run before available().
        if (!method.equals("GET", ignoreCase = true)) return false
        if (!isRelayableRead(path)) return false
        // The volatile provider is read once into a local, so it cannot turn null between the
        // check and the call.
        val provider = provider ?: return false
        return provider.available()
    }

    /** True for user or group library paths that are not file streams. */
    fun isRelayableRead(path: String): Boolean =
        (path.startsWith("/users/") || path.startsWith("/groups/")) &&
            !path.endsWith("/file") && !path.contains("/file/")

    /**
     * A relayed reply, or null when the official server answers instead (not a
     * relayable GET, no available provider, no answer from the nearer Zotero, or
     * its version is behind the requested `since`).
     */
    @Throws(JSONException::class)
    internal fun relayed(
        method: String,
        path: String,
        query: List<Pair<String, String>>
    ): ZoteroTransport.Reply? {
        if (!method.equals("GET", ignoreCase = true) || !isRelayableRead(path)) return null
        // The volatile provider is read once here for the same reason as in answers.
        val provider = provider ?: return null
        if (!provider.available()) return null
        val answer = try {
            provider.get(path, query)
        } catch (e: IOException) {
            DiagnosticLog.record("transfer-pc",
                "read $path · the nearer Zotero did not answer (${e.javaClass.simpleName})")
            return null
        }
        // Version floor: an answer older than the `since` version the caller
        // sent must not win.
        val since = query.firstOrNull { it.first == "since" }?.second?.toIntOrNull()
        val pcVersion = answer.headers.entries
            .firstOrNull { it.key.equals(VERSION_HEADER, ignoreCase = true) }
            ?.value?.trim()?.toIntOrNull()
        // For example, since=120 and header 118 returns null and the official server is asked,
        // while 120 is relayed. A missing or unparseable header skips the floor.
        if (since != null && pcVersion != null && pcVersion < since) {
            DiagnosticLog.record("transfer-pc",
                "read $path · the nearer Zotero is behind ($pcVersion < $since)")
            return null
        }
        // The nearer Zotero's version header is dropped from the reply.
        val headers = Headers.Builder()
            .apply {
                // OkHttp's add throws IllegalArgumentException for a name or value holding
                // characters not allowed in a header, and that is not caught here.
                answer.headers.forEach { (name, value) ->
                    if (!name.equals(VERSION_HEADER, ignoreCase = true)) add(name, value)
                }
            }.build()
        DiagnosticLog.record("transfer-pc",
            "read $path · answered by the nearer Zotero (HTTP ${answer.status})")
        // Any status the nearer Zotero gives, error codes included, is returned as a relayed reply
        // rather than falling back to the server.
        return ZoteroTransport.Reply(answer.status, headers, answer.body, answeredByNearer = true)
    }
}
