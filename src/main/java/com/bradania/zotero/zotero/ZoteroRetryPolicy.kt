package com.bradania.zotero.zotero

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownServiceException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Decides whether a Zotero Web API request is safe to send again, and how long to wait
 * before doing so.
 *
 * Reads are repeated more readily than writes, since a write that reached the server
 * may already have been applied.
 */
data class ZoteroRetryPolicy(

  /**
   * Seconds to wait before attempt 2, 3, 4, ... The number of pauses is the number of
   * re-attempts sent after the first try.
   */
  val pauses: List<Double>,
) {

  /** How far the request had got before it was lost. */
  enum class Loss {

    /** Refused, reset, or dropped before the request was sent. */
    NEVER_SENT,

    /** Timed out before the request was sent. Retried once at most. */
    NEVER_CONNECTED_IN_TIME,

    /** The connection was lost after the request had been sent. */
    DROPPED,

    /** No response came in time after the request had been sent. */
    TIMED_OUT,

    /** TLS, protocol or cancellation failure: not something a wait fixes. */
    FATAL,
  }

  /** Pause before re-sending, or null when this request must fail terminally. */
  fun pauseAfter(error: IOException, requestLeft: Boolean, method: String, attemptsMade: Int): Double? {
    // attemptsMade counts the tries already made, so it starts at 1. With STANDARD, 1 gives 0.8 s,
    // 2 gives 2.0 s and 3 gives null. Zero or less also gives null.
    val pause = pauses.getOrNull(attemptsMade - 1) ?: return null
    return when (loss(error, requestLeft)) {
      Loss.NEVER_SENT -> pause

      // Only one retry after timing out before the request was sent.
      Loss.NEVER_CONNECTED_IN_TIME -> if (attemptsMade == 1) pause else null

      // A write that was sent may already have been applied: only reads are repeated.
      Loss.DROPPED -> if (isRead(method)) pause else null

      // A timed-out read is repeated once; a write never.
      Loss.TIMED_OUT -> if (isRead(method) && attemptsMade == 1) pause else null

      Loss.FATAL -> null
    }
  }

  /** Pause before re-sending a request answered with [status], or null to let it fail. */
  fun pauseAfter(status: Int, retryAfter: Double?, method: String, attemptsMade: Int): Double? {
    // The pause is read by the same index rule as for I/O errors. A spent schedule fails any
    // status.
    val pause = pauses.getOrNull(attemptsMade - 1) ?: return null
    return when (status) {
      503 ->
        when {
          retryAfter == null -> pause // Unspecified overload: back off on our schedule.
          // Retry-After 3 against a 0.8 pause waits 3 s. Retry-After 0.5 against a 2.0 pause waits
          // 2.0 s. Retry-After 7 fails the request.
          retryAfter <= LONGEST_SERVER_WAIT -> maxOf(retryAfter, pause) // Honour the request, never shorten it.
          else -> null
        }

      // Only reads are repeated after a server error.
      500, 502, 504 -> pause.takeIf { isRead(method) }

      else -> null
    }
  }

  companion object {

    /** The longest Retry-After, in seconds, that is waited out: a longer one fails the request. */
    const val LONGEST_SERVER_WAIT = 5.0

    const val LINE_DOWN_MS = 60_000L

    /** The default schedule: two re-attempts, after 0.8 and 2 seconds. */
    val STANDARD = ZoteroRetryPolicy(listOf(0.8, 2.0))

    /** No retries. */
    val NONE = ZoteroRetryPolicy(emptyList())

    const val REQUEST_TIMEOUT_SECONDS = 60L

    const val PATIENT_TIMEOUT_SECONDS = 120L

    const val RELAY_PATIENCE_SECONDS = 20L

    /**
     * The branches are tried in order and the first match wins. Moving one can turn a fatal error
     * into a retried one.
     */
    fun loss(error: IOException, requestLeft: Boolean): Loss = when {

      // A certificate that does not match: repeating it does not change the answer.
      error is SSLPeerUnverifiedException -> Loss.FATAL

      // A handshake that failed on a certificate is the same identity failure; other
      // handshake failures are judged by the rules below.
      error is SSLHandshakeException && generateSequence<Throwable>(error) { it.cause }.any { it is CertificateException } -> Loss.FATAL

      // A protocol or service the connection won't take: a retry gets the same refusal.
      error is ProtocolException || error is UnknownServiceException -> Loss.FATAL

      // Whether the request had been sent decides how the timeout is read.
      error is SocketTimeoutException -> if (requestLeft) Loss.TIMED_OUT else Loss.NEVER_CONNECTED_IN_TIME

      // Interrupted calls are not retried; checked after SocketTimeoutException, its subclass.
      error is InterruptedIOException -> Loss.FATAL

      // This check comes before requestLeft, so a call cancelled after sending counts as FATAL,
      // not as DROPPED.
      error.isOkHttpCancel() -> Loss.FATAL

      // Reset, drop or EOF after the request had been sent.
      requestLeft -> Loss.DROPPED

      // Refusal, reset, or a connect the server never accepted.
      else -> Loss.NEVER_SENT
    }

    /**
     * Only GET and HEAD, in any case, count as reads. Every other method is treated as a write.
     */
    fun isRead(method: String): Boolean = method.equals(other = "GET", ignoreCase = true) || method.equals(other = "HEAD", ignoreCase = true)
  }
}
