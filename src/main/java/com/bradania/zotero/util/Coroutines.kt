package com.bradania.zotero.util

import java.util.concurrent.CancellationException

/** [runCatching] that rethrows [CancellationException] instead of swallowing it, so
 * caller cancellation still unwinds. */
internal inline fun <T> catchingNonCancellation(block: () -> T): Result<T> =
    try { Result.success(block()) } catch (cancel: CancellationException) { throw cancel } catch (caught: Throwable) { Result.failure(caught) }
