package com.bradania.zotero.translation

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Runs one translation pass under [lease] and always ends the lease afterwards.
 */
internal suspend fun CoroutineScope.pump(
  lease: ReadingTranslationSession.Lease,
  session: ReadingTranslationSession,
  documentKey: String,
  overview: String,
) {
  var failed = false
  try {
    session.pass(lease, documentKey, overview)
  } catch (error: Throwable) {
    // Returning here swallows the cancellation, but the finally block still runs and ends the
    // lease with failed still false.
    if (error is CancellationException) {
      // Cancellation is not reported as a failure.
      return
    }
    // Only the class name and message are logged, not the stack trace.
    Log.w("BradaniaTranslate", "pass failed: ${error::class.simpleName}: ${error.message}")
    failed = true
  } finally {
    // The lease ends idle only when the pass did not fail and the scope is still active.
    lease.end(!failed && isActive)
  }
}
