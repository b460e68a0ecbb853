package com.bradania.zotero.webdav

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import okhttp3.Challenge
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response

/**
 * Per-request HTTP authentication for one WebDAV account: Basic (preemptive by default on `https`
 * origins) or Digest (MD5, SHA-256 and their `-sess` variants, qop=auth) with a `cnonce` from
 * [SecureRandom]. Credentials are only sent to the same origin (scheme, host, port); for any
 * other origin the Authorization header is stripped.
 */
internal class WebDavAuth(
    private val credentials: WebDavCredentials,
    origin: HttpUrl,
    private val preemptiveBasic: Boolean = origin.isHttps,
    private val cnonce: () -> String = { randomCnonce() },
) {
    private val scheme = origin.scheme
    private val host = origin.host
    private val port = origin.port

    private var digest: Digest? = null

    /** Whether Basic credentials are sent when no digest challenge is known; a Basic challenge turns it on. */
    private var basic = preemptiveBasic

    // Volatile because it is read without the lock that guards digest and basic.
    @Volatile var settled: Boolean = false
        private set

    fun sameOrigin(url: HttpUrl): Boolean = url.scheme == scheme && url.host == host && url.port == port

    @Synchronized
    fun authorize(request: Request): Request {
        // Requests to any other origin, such as redirect targets, never carry this account's
        // credentials.
        if (!sameOrigin(request.url)) return request.newBuilder().removeHeader("Authorization").build()
        val header =
            digest?.let { header(it, request.method, requestUri(request.url)) }
                ?: if (basic) Credentials.basic(credentials.username, credentials.password, Charsets.UTF_8) else null
        return withAuthorization(request, header)
    }

    /** Null = stop here, [response] is final. Non-null = the request to retry with new credentials. */
    @Synchronized
    fun respond(
        request: Request,
        response: Response,
    ): Request? {
        // This checks the URL the response came from, which can differ from request after a
        // redirect.
        if (!sameOrigin(response.request.url)) return null
        val sent = request.header("Authorization")
        val challenges = response.challenges()
        // Digest is preferred over Basic when the server offers both. Challenges with an
        // unsupported algorithm or qop are passed over here.
        challenges.firstOrNull { it.scheme.equals("Digest", true) && it.speaks() }?.let { challenge ->
            val stale = challenge.authParams["stale"].equals("true", ignoreCase = true)
            // A Digest header already sent, without stale=true, means the credentials were
            // rejected, whatever the new nonce, so stop instead of looping. A stale nonce gets one
            // retry with the new nonce.
            if (sent?.startsWith("Digest ", ignoreCase = true) == true && !stale) return null
            digest = learn(challenge)
            return authorize(request)
        }
        challenges.firstOrNull { it.scheme.equals("Basic", true) }?.let {
            // Basic was already sent and refused, so retrying with the same credentials cannot
            // succeed.
            if (sent?.startsWith("Basic ", ignoreCase = true) == true) return null
            digest = null
            basic = true
            return authorize(request)
        }
        return null
    }

    fun markSettled() {
        settled = true
    }

    private fun Challenge.speaks(): Boolean {
        val ap = authParams
        if (ap["nonce"].isNullOrEmpty()) return false
        // A missing algorithm means MD5.
        if ((ap["algorithm"] ?: "MD5").uppercase(Locale.ROOT) !in ALGORITHMS) return false
        val qop = ap["qop"] ?: return true
        val tokens = qop.split(',')
        if (tokens.isEmpty()) return false
        // Only qop=auth is supported, so a challenge offering just auth-int is skipped.
        return tokens.any { it.trim().equals("auth", true) }
    }

    private fun learn(challenge: Challenge): Digest {
        val ap = challenge.authParams
        return Digest(
            realm = ap["realm"] ?: "",
            nonce = ap["nonce"]!!,
            opaque = ap["opaque"],
            algorithm = ap["algorithm"],
            qop = "auth".takeIf { ap["qop"] != null },
        )
    }

    private class Digest(
        val realm: String,
        val nonce: String,
        val opaque: String?,
        val algorithm: String?,
        val qop: String?,
    ) {
        var nc = 0
    }

    private fun header(
        challenged: Digest,
        method: String,
        uri: String,
    ): String {
        // The nonce count rises on every header built from the same nonce, as 8 hex digits. The
        // third request gives "00000003".
        challenged.nc++
        val count = challenged.nc.toString(16).padStart(8, '0')
        val algorithm = challenged.algorithm ?: "MD5"
        val sess = algorithm.endsWith("-sess", ignoreCase = true)
        // A cnonce is needed whenever qop is sent, and for -sess, because it is part of HA1.
        val session = challenged.qop != null || sess
        val clientNonce = if (session) cnonce() else null
        val response =
            digestResponse(
                algorithm,
                credentials.username,
                challenged.realm,
                credentials.password,
                method,
                uri,
                challenged.nonce,
                count,
                clientNonce,
                challenged.qop,
            )
        return buildString {
            append("Digest username=").append(quote(credentials.username))
            append(", realm=").append(quote(challenged.realm))
            append(", nonce=").append(quote(challenged.nonce))
            append(", uri=").append(quote(uri))
            // The algorithm is echoed unquoted, and only when the challenge named one.
            if (challenged.algorithm != null) append(", algorithm=").append(challenged.algorithm)
            append(", response=").append(quote(response))
            // qop and nc are only sent together.
            if (challenged.qop != null) append(", qop=").append(challenged.qop).append(", nc=").append(count)
            if (clientNonce != null) append(", cnonce=").append(quote(clientNonce))
            if (challenged.opaque != null) append(", opaque=").append(quote(challenged.opaque))
        }
    }

    // Reports only the mode, never the credentials.
    override fun toString(): String = "WebDavAuth(" + (if (digest != null) "digest" else if (basic) "basic" else "none") + ")"

    companion object {
        private val ALGORITHMS = setOf("MD5", "MD5-SESS", "SHA-256", "SHA-256-SESS")

        /** True when any of the challenges uses the `Bearer` scheme (compared case-insensitively). */
        fun asksForAppToken(challenges: List<Challenge>): Boolean = challenges.any { it.scheme.equals("Bearer", ignoreCase = true) }

        /**
         * Digest `response` value: SHA-256 for SHA-256 algorithms, MD5 otherwise; `-sess` variants
         * hash the nonce and cnonce into HA1.
         */
        fun digestResponse(
            algorithm: String,
            username: String,
            realm: String,
            password: String,
            method: String,
            uri: String,
            nonce: String,
            nc: String,
            cnonce: String?,
            qop: String?,
        ): String {
            val upper = algorithm.uppercase(Locale.ROOT)
            val digest = if (upper.startsWith("SHA-256")) "SHA-256" else "MD5"
            var ha1 = hexDigest(digest, "$username:$realm:$password")
            // For -sess, HA1 = H(H(user:realm:password):nonce:cnonce), so it changes with each
            // cnonce.
            if (algorithm.endsWith("-sess", ignoreCase = true)) ha1 = hexDigest(digest, "$ha1:$nonce:$cnonce")
            val ha2 = hexDigest(digest, "$method:$uri")
            // Without qop, the response is the short H(HA1:nonce:HA2) form, and nc and cnonce are
            // left out.
            val payload = if (qop != null) "$ha1:$nonce:$nc:$cnonce:$qop" else "$ha1:$nonce"
            return hexDigest(digest, "$payload:$ha2")
        }

        private fun hexDigest(
            algorithm: String,
            input: String,
        ): String =
            MessageDigest.getInstance(algorithm).digest(input.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        fun randomCnonce(): String {
            val bytes = ByteArray(8)
            SecureRandom().nextBytes(bytes)
            // 8 random bytes give 16 hex characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        /**
         * Uses the encoded path plus query, e.g. "/dav/a%20b?x=1", which must match the request
         * line the server hashes.
         */
        private fun requestUri(url: HttpUrl): String = url.encodedPath + url.encodedQuery?.let { "?$it" }.orEmpty()

        private fun quote(value: String): String = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

        /**
         * Sets or removes the Authorization header; values with control or non-ASCII characters
         * are added through `addUnsafeNonAscii`.
         */
        private fun withAuthorization(
            request: Request,
            value: String?,
        ): Request {
            if (value == null) return request.newBuilder().removeHeader("Authorization").build()
            // OkHttp's header() rejects control and non-ASCII characters, which a quoted Digest
            // username may contain.
            if (value.any { it.code < 0x20 || it.code >= 0x7f }) {
                val headers =
                    request.headers.newBuilder()
                        .removeAll("Authorization")
                        .addUnsafeNonAscii("Authorization", value)
                        .build()
                return request.newBuilder().headers(headers).build()
            }
            return request.newBuilder().header("Authorization", value).build()
        }
    }
}
