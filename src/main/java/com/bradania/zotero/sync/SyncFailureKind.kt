package com.bradania.zotero.sync

import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.ZoteroApiException
import com.bradania.zotero.zotero.isOkHttpCancel

import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.FileSystemException
import java.util.concurrent.CancellationException

/**
 * Whether a failed operation can be retried by the machine, or needs the user.
 */
enum class SyncFailureKind {
    /** Stopped, not failed. */
    CANCELLED,

    /** The device has no network. */
    OFFLINE,

    /** A live network failed: timeout, reset, refused, 5xx, TLS handshake. */
    UNREACHABLE,

    /** Anything a retry cannot fix. */
    OTHER;

    /** Whether the failure can clear without the user: the network-related kinds. */
    val clearsOnItsOwn: Boolean get() = this == OFFLINE || this == UNREACHABLE

    companion object {
        /**
         * FileNotFoundException and FileSystemException are IOExceptions, so their branch must
         * stay above the IOException one or they would read as network failures. The offline
         * default is read at call time.
         */
        fun of(error: Throwable, offline: Boolean = DeviceNetwork.isOffline()): SyncFailureKind = when (error) {
            is CancellationException -> CANCELLED
            is ZoteroApiException -> when {
                // 408 request timeout, 429 too many requests and any 5xx may pass on retry.
                error.code == 408 || error.code == 429 || error.code in 500..599 -> UNREACHABLE
                else -> OTHER
            }
            is WebDavError -> ofWebDav(error, offline)
            // Missing file, or permission — retrying changes nothing.
            is FileNotFoundException, is FileSystemException -> OTHER
            is IOException -> when {
                // A cancelled OkHttp call surfaces as an IOException; checking it before offline
                // means a cancel never counts as a network failure.
                error.isOkHttpCancel() -> CANCELLED
                offline -> OFFLINE
                else -> UNREACHABLE
            }
            else -> OTHER
        }

        private fun ofWebDav(error: WebDavError, offline: Boolean): SyncFailureKind = when (error) {
            is WebDavError.Unreachable -> if (offline) OFFLINE else UNREACHABLE
            // Handshake failures are treated as transient; other TLS failures are not.
            is WebDavError.Tls -> when (error.kind) {
                WebDavError.Tls.Kind.HANDSHAKE -> UNREACHABLE
                else -> OTHER
            }
            is WebDavError.RateLimited -> UNREACHABLE
            is WebDavError.BadResponse -> when (error.code) {
                408 -> UNREACHABLE
                in 500..599 -> UNREACHABLE
                else -> OTHER
            }
            else -> OTHER
        }
    }
}
