package com.bradania.zotero.webdav

import com.bradania.zotero.util.causeChain
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Headers

/**
 * What can go wrong talking to a WebDAV server.
 */
sealed class WebDavError(
    /** The stable identifier for this error, surfaced in the status list. */
    val wire: String,
    detail: String? = null,
) : Exception(if (detail == null) wire else "$wire ($detail)") {

    /** HTTP 401: the server rejected the credentials. */
    class Auth(val appToken: Boolean = false) : WebDavError("auth")

    /** HTTP 403. */
    class Forbidden : WebDavError("forbidden")

    /** A rate limit (HTTP 429), or an overloaded server announcing one (503 with Retry-After). */
    class RateLimited(val retryAfterMs: Long?) : WebDavError("rate_limited", retryAfterMs?.let { "$it ms" })

    /** HTTP 507: out of space on the server. */
    class InsufficientStorage : WebDavError("insufficient_storage")

    /** HTTP 404: nothing to read there. */
    class NotFound : WebDavError("not_found")

    /** HTTP 413: the server refuses the payload. */
    class TooLarge : WebDavError("too_large")

    /** The storage directory is missing; [canCreate] says whether it may be created. */
    class DirMissing(val canCreate: Boolean) : WebDavError("dir_missing")

    /** The resource's parent collection is missing. */
    class ParentMissing : WebDavError("parent_missing")

    /** The server is not WebDAV. */
    class NotDav : WebDavError("not_dav")

    /** Any status without a more specific error. */
    class BadResponse(val code: Int) : WebDavError("bad_response", "HTTP $code")

    /**
     * The message reads "unreachable (<reason wire>)", e.g. "unreachable (timeout)", so the reason
     * shows in the text as well as in [reason].
     */
    class Unreachable(val reason: Reason) : WebDavError("unreachable", reason.wire) {
        enum class Reason(val wire: String) {
            NO_HOST("no_host"),
            REFUSED("refused"),
            TIMEOUT("timeout"),
            DROPPED("dropped"),
        }
    }

    /**
     * As with [Unreachable], the kind's wire value goes into the message, e.g. "tls (expired)".
     */
    class Tls(val kind: Kind) : WebDavError("tls", kind.wire) {
        enum class Kind(val wire: String) {
            UNTRUSTED("untrusted"),
            EXPIRED("expired"),
            HOSTNAME("hostname"),
            HANDSHAKE("handshake"),
            CLEARTEXT("cleartext"),
        }
    }

    class HashMismatch : WebDavError("hash_mismatch")

    /** The file Zotero expects is absent from an attachment it returned. */
    class FileNotInZip : WebDavError("file_not_in_zip")

    /** The attachment is not a ZIP. */
    class InvalidZip : WebDavError("invalid_zip")

    companion object {
        /**
         * A non-success status from the transport.
         *
         * Retry-After is read relative to [nowMillis]. A 429 is always a rate limit; a 503 is one only
         * when it carries a usable Retry-After, otherwise it is a [BadResponse].
         */
        fun forStatus(
            code: Int,
            headers: Headers,
            nowMillis: Long = System.currentTimeMillis(),
            appToken: Boolean = false,
        ): WebDavError =
            when (code) {
                // [appToken] is passed through unchanged because the status alone cannot tell
                // which credential failed.
                401 -> Auth(appToken = appToken)
                403 -> Forbidden()
                404 -> NotFound()
                413 -> TooLarge()
                // A 429 stays a rate limit even without a usable Retry-After. retryAfterMs is then
                // null.
                429 -> RateLimited(retryAfterMs(headers["Retry-After"], nowMillis))
                // Without a usable Retry-After, a 503 is an ordinary failure, not a rate limit.
                503 ->
                    retryAfterMs(headers["Retry-After"], nowMillis)
                        ?.let(::RateLimited)
                        ?: BadResponse(503)
                507 -> InsufficientStorage()
                else -> BadResponse(code)
            }

        /**
         * Classifies a transport failure. `SocketTimeoutException` is an `InterruptedIOException`, so a
         * socket timeout maps to [Unreachable.Reason.TIMEOUT] rather than [Unreachable.Reason.DROPPED].
         */
        fun forTransport(e: IOException): WebDavError =
            when (e) {
                is UnknownServiceException -> Tls(Tls.Kind.CLEARTEXT)
                is SSLPeerUnverifiedException -> Tls(Tls.Kind.HOSTNAME)
                is SSLException -> Tls(e.tlsKind())
                is UnknownHostException -> Unreachable(Unreachable.Reason.NO_HOST)
                is ConnectException, is NoRouteToHostException -> Unreachable(Unreachable.Reason.REFUSED)
                is InterruptedIOException -> Unreachable(Unreachable.Reason.TIMEOUT)
                else -> Unreachable(Unreachable.Reason.DROPPED)
            }

        /**
         * Milliseconds from [nowMillis] until the delta-seconds or HTTP-date [header] says to retry.
         * Null means there is nothing to honor, not that the right wait is zero; a date already past
         * clamps to zero rather than going negative.
         */
        fun retryAfterMs(header: String?, nowMillis: Long = System.currentTimeMillis()): Long? {
            // A null, empty or all-whitespace header yields null.
            val value = header?.trim() ?: return null
            if (value.isEmpty()) return null
            // Delta-seconds may be fractional and are truncated to whole milliseconds: "1.5" gives
            // 1500 and "120" gives 120000. NaN, infinities and negatives give null.
            value.toDoubleOrNull()?.let { seconds ->
                if (!seconds.isFinite() || seconds < 0) return null
                return (seconds * 1000).toLong()
            }
            // Anything that is neither a number nor an RFC 1123 date gives null rather than
            // throwing.
            val parsed =
                runCatching { ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME) }.getOrNull()
                    ?: return null
            // A date 30 s after nowMillis gives 30000. A date already past gives 0.
            return maxOf(0L, parsed.toInstant().toEpochMilli() - nowMillis)
        }

        /**
         * Order matters. CertificateExpiredException and CertificateNotYetValidException are
         * CertificateExceptions, and expiry reasons ride on CertPathValidatorException, so testing
         * for UNTRUSTED first would swallow every EXPIRED case.
         */
        private fun SSLException.tlsKind(): Tls.Kind =
            when {
                // A validity-period failure anywhere in the cause chain counts, and not-yet-valid
                // is also reported as EXPIRED.
                causeChain().any {
                    it is CertificateExpiredException ||
                        it is CertificateNotYetValidException ||
                        (it as? CertPathValidatorException)?.reason ==
                        CertPathValidatorException.BasicReason.EXPIRED ||
                        (it as? CertPathValidatorException)?.reason ==
                        CertPathValidatorException.BasicReason.NOT_YET_VALID
                } -> Tls.Kind.EXPIRED
                // Any other certificate failure in the chain is UNTRUSTED. A failure with no
                // certificate cause is HANDSHAKE.
                causeChain().any { it is CertPathValidatorException || it is CertificateException } ->
                    Tls.Kind.UNTRUSTED
                else -> Tls.Kind.HANDSHAKE
            }
    }
}
