/*
 * Turns a sync failure into one of the statuses below, or null when it yields no status. of checks
 * the error's type; HTTP-style codes, whether from the Zotero API or a WebDAV bad response, go
 * through ofStatus. WebDAV errors are sorted by ofWebDav. The offline flag is checked before any
 * network fault counts as a timeout or a connection failure.
 */
package com.bradania.zotero.sync

import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.ZoteroApiException
import com.bradania.zotero.zotero.ZoteroConflictException
import com.bradania.zotero.zotero.ZoteroDecodingException
import com.bradania.zotero.zotero.ZoteroRateLimitedException
import com.bradania.zotero.zotero.ZoteroServiceUnavailableException
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.file.FileSystemException
import java.util.concurrent.CancellationException

/**
 * Maps a sync-pass failure onto a stable status value, identified by its [wire] string.
 */
enum class SyncFailureStatus(val wire: String) {
    OFFLINE("offline"),
    TIMEOUT("timeout"),
    CONNECTION("connection"),
    RATE_LIMITED("rate_limited"),
    UNAVAILABLE("unavailable"),
    SERVER("server"),
    CONFLICT("conflict"),
    REFUSED("refused"),
    DECODE("decode"),
    LOCKED("locked"),
    PARTIAL("partial");

    companion object {
        /**
         * The default asks DeviceNetwork anew on each call. Branches are tested in order, so
         * FileNotFoundException and FileSystemException, both IOException subclasses, return null
         * before the IOException branch can see them.
         */
        fun of(error: Throwable, offline: Boolean = DeviceNetwork.isOffline()): SyncFailureStatus? =
            when (error) {
                is CancellationException -> null
                is ZoteroRateLimitedException -> RATE_LIMITED
                is ZoteroServiceUnavailableException -> UNAVAILABLE
                is ZoteroDecodingException -> DECODE
                is ZoteroConflictException -> CONFLICT
                is ZoteroApiException -> ofStatus(error.code)
                is WebDavError -> ofWebDav(error, offline)
                is FileNotFoundException,
                is FileSystemException -> null
                is IOException -> when {
                    offline -> OFFLINE
                    // InterruptedIOException also covers SocketTimeoutException, so socket
                    // timeouts report TIMEOUT when the device is online.
                    error is InterruptedIOException -> TIMEOUT
                    else -> CONNECTION
                }
                else -> null
            }

        /**
         * The exact codes are matched before the ranges: 503 gives UNAVAILABLE, 502 gives SERVER,
         * 404 gives REFUSED, and 301 gives null.
         */
        fun ofStatus(code: Int): SyncFailureStatus? = when (code) {
            408 -> TIMEOUT
            409, 412 -> CONFLICT
            429 -> RATE_LIMITED
            503 -> UNAVAILABLE
            in 500..599 -> SERVER
            in 400..499 -> REFUSED
            else -> null
        }

        /**
         * A reachability fault follows the same offline-first order as of. A cleartext TLS error
         * yields null. An unsuccessful response with a code is classified by ofStatus.
         */
        private fun ofWebDav(error: WebDavError, offline: Boolean): SyncFailureStatus? = when (error) {
            is WebDavError.Unreachable -> when {
                offline -> OFFLINE
                error.reason == WebDavError.Unreachable.Reason.TIMEOUT -> TIMEOUT
                else -> CONNECTION
            }
            is WebDavError.Tls ->
                if (error.kind == WebDavError.Tls.Kind.CLEARTEXT) null else CONNECTION
            is WebDavError.RateLimited -> RATE_LIMITED
            is WebDavError.BadResponse -> ofStatus(error.code)
            is WebDavError.Auth,
            is WebDavError.Forbidden,
            is WebDavError.NotFound,
            is WebDavError.InsufficientStorage,
            is WebDavError.TooLarge -> REFUSED
            is WebDavError.InvalidZip,
            is WebDavError.FileNotInZip,
            is WebDavError.HashMismatch -> DECODE
            else -> null
        }
    }
}
