/*
 * Runs OCR for attachments on a shared coroutine scope and keeps up to three recognized text
 * layers in memory, each paired with a status. start shares work: a Ready entry is returned at
 * once, and a running build is reused. Otherwise a new build is registered with a fresh token. The
 * build resumes from a layer stored under the content SHA-1 and reports progress through publish
 * and finish. Both check the token under the lock, so an evicted or replaced build changes
 * nothing.
 */
package com.bradania.zotero.pdf.ocr

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Caches OCR text layers and coordinates their recognition.
 *
 * The cache preserves completed pages after cancellation and never publishes page text from an
 * evicted build.
 */
class OcrLayerCache(
    private val scope: CoroutineScope,
    private val notify: (attachmentKey: String, status: OcrStatus) -> Unit,
    private val signal: (outcome: String, pages: Int, durationMs: Long) -> Unit = { _, _, _ -> },
    private val clock: () -> Long = System::currentTimeMillis,
) {
  // Only page indices below pageLimit are examined, pages with fewer visible characters than
  // minimumTextCharacters need OCR, and checkpointEvery counts processed pages between saves.
  var pageLimit = 300
  var minimumTextCharacters = 40
  var checkpointEvery = 6

  private val lock = Any()
  // Insertion order doubles as recency order: store and touch move a key to the end, and overflow
  // removes from the front.
  private val entries = LinkedHashMap<String, OcrTextLayer>()
  private val statuses = HashMap<String, OcrStatus>()
  // Holds one Build per key while its job runs; finish removes it, and evict drops it before
  // cancelling.
  private val inFlight = HashMap<String, Build>()

  /** Returns the current layer. */
  fun cached(key: String): OcrTextLayer? = synchronized(lock) { entries[key] }

  /** Returns the current status. */
  fun status(key: String): OcrStatus = synchronized(lock) { statuses[key] ?: OcrStatus.Unknown }

  /** Starts recognition if necessary and returns a job scoped to the cache. */
  fun start(
      key: String,
      store: OcrStore?,
      source: () -> OcrPageSource,
  ): Deferred<OcrTextLayer?> =
      synchronized(lock) {
        // A layer whose status is Recognizing or Failed is not returned here, so such keys fall
        // through to the in-flight check or a new build.
        entries[key]
            ?.takeIf { statuses[key] == OcrStatus.Ready }
            ?.let {
              touch(key)
              return CompletableDeferred(it)
            }
        inFlight[key]?.let { return it.job }
        val token = Any()
        // If this build entry is replaced concurrently, the replacement owns it and the stale
        // job's `finish` exits through its token guard without publishing.
        val job = scope.async(start = CoroutineStart.LAZY) {
          var recognitionSource: OcrPageSource? = null
          try {
            recognitionSource = source()
            recognize(key, token, store, recognitionSource)
          } catch (cancelled: CancellationException) {
            throw cancelled
          } catch (failure: Exception) {
            // Keeps whatever layer is currently cached for the key, such as the last checkpoint,
            // while marking the key Failed.
            finish(key, token, cached(key), OcrStatus.Failed)
            null
          } finally {
            recognitionSource?.close()
          }
        }
        // The job is lazy and registered before it starts, so its first publish or finish already
        // finds its own token in inFlight.
        inFlight[key] = Build(job, token)
        job.also { it.start() }
      }

  /** Awaits recognition on the cache scope. */
  suspend fun build(
      key: String,
      store: OcrStore?,
      source: () -> OcrPageSource,
  ): OcrTextLayer? = start(key, store, source).await()

  /** Removes the cached layer and status and cancels any running build. */
  fun evict(key: String) {
    val toCancel = synchronized(lock) {
      entries.remove(key)
      statuses.remove(key)
      inFlight.remove(key)
    }
    // Cancelling happens outside the lock; the cancelled job's later finish finds no matching
    // token and leaves the cache untouched.
    toCancel?.job?.cancel()
  }

  /** Inserts a layer during unit tests. */
  fun insertForTesting(key: String, layer: OcrTextLayer, status: OcrStatus = OcrStatus.Ready) {
    synchronized(lock) {
      store(key, layer)
      statuses[key] = status
    }
  }

  /** Returns the pages requiring OCR for the supplied source. */
  suspend fun pagesNeedingRecognition(source: OcrPageSource): List<Int> {
    val count = source.pageCount()
    // With 500 pages and pageLimit 300, only pages 0 through 299 are checked.
    return (0 until minOf(count, pageLimit)).filter { page ->
      currentCoroutineContext().ensureActive()
      // A page whose text cannot be read counts as having none, so it is queued for OCR.
      val visibleText = runCatching { source.visibleTextCharacters(page) }.getOrDefault(0)
      visibleText < minimumTextCharacters
    }
  }

  private suspend fun recognize(
      key: String,
      token: Any,
      store: OcrStore?,
      source: OcrPageSource,
  ): OcrTextLayer? {
    val pageCount = runCatching { source.pageCount() }.getOrDefault(0)
    if (pageCount <= 0) {
      finish(key, token, null, OcrStatus.Failed)
      return null
    }
    source.awaitIdle()
    val pages = pagesNeedingRecognition(source)
    if (pages.isEmpty()) {
      finish(key, token, null, OcrStatus.NotNeeded)
      return null
    }

    val sha1 = source.contentSha1()
    // Without a hash or a store, recognition starts from an empty layer sized to the page count.
    var layer = sha1?.let { store?.load(it) } ?: OcrTextLayer(pageCount)
    val recognized = layer.recognizedPageIndices
    // Pages already present in a stored layer are skipped, so an interrupted build resumes where
    // it stopped.
    val remaining = pages.filter { it !in recognized }
    if (remaining.isEmpty()) {
      finish(key, token, layer, OcrStatus.Ready)
      return layer
    }

    publish(key, token, layer, OcrStatus.Recognizing(0, remaining.size))
    val started = clock()
    var recognizedThisRun = 0
    var consecutiveFailures = 0
    var processed = 0
    try {
      for (page in remaining) {
        currentCoroutineContext().ensureActive()
        source.awaitIdle()
        try {
          layer = layer.merged(source.recognize(page)).withLanguages(source.languages)
          recognizedThisRun++
          consecutiveFailures = 0
        } catch (cancelled: CancellationException) {
          throw cancelled
        } catch (_: Exception) {
          // Gives up after three consecutive page failures, keeping what was recognized so far.
          consecutiveFailures++
          if (consecutiveFailures >= 3) {
            sha1?.let { store?.save(layer, it) }
            signal("failed", recognizedThisRun, clock() - started)
            return layer.takeIf { it.pages.isNotEmpty() }.also {
              finish(key, token, it, OcrStatus.Failed)
            }
          }
        }
        // Failed pages also count as processed. With 12 remaining pages and checkpointEvery 6, a
        // checkpoint happens after page 6 only, because the final save follows the loop.
        processed++
        if (processed % checkpointEvery == 0 && processed < remaining.size) {
          sha1?.let { store?.save(layer, it) }
          publish(key, token, layer, OcrStatus.Recognizing(processed, remaining.size))
        }
      }
    } catch (cancelled: CancellationException) {
      // Progress is still saved to the store, but the in-memory entry is dropped with status
      // Unknown and no notification.
      sha1?.let { store?.save(layer, it) }
      signal("cancelled", recognizedThisRun, clock() - started)
      finish(key, token, null, OcrStatus.Unknown, notify = false)
      throw cancelled
    }

    sha1?.let { store?.save(layer, it) }
    signal("ok", recognizedThisRun, clock() - started)
    finish(key, token, layer, OcrStatus.Ready)
    return layer
  }

  private fun publish(
      key: String,
      token: Any,
      layer: OcrTextLayer,
      status: OcrStatus,
  ) {
    synchronized(lock) {
      // Stale builds exit here; notify runs only after the lock is released.
      if (inFlight[key]?.token !== token) return
      store(key, layer)
      statuses[key] = status
    }
    notify(key, status)
  }

  private fun finish(
      key: String,
      token: Any,
      layer: OcrTextLayer?,
      status: OcrStatus,
      notify: Boolean = true,
  ) {
    synchronized(lock) {
      if (inFlight[key]?.token !== token) return
      inFlight.remove(key)
      // A null layer removes any cached entry, but the status is still recorded for the key.
      layer?.let { store(key, it) } ?: entries.remove(key)
      statuses[key] = status
    }
    if (notify) notify(key, status)
  }

  private fun store(key: String, layer: OcrTextLayer) {
    entries.remove(key)
    entries[key] = layer
    // With MAX_ENTRIES 3, storing a fourth key drops the least recently stored or touched key
    // together with its status.
    while (entries.size > MAX_ENTRIES) {
      val eldest = entries.keys.first()
      entries.remove(eldest)
      statuses.remove(eldest)
    }
  }

  private fun touch(key: String) {
    entries.remove(key)?.let { entries[key] = it }
  }

  private class Build(
      val job: Deferred<OcrTextLayer?>,
      val token: Any,
  )

  companion object {
    private const val MAX_ENTRIES = 3
  }
}
