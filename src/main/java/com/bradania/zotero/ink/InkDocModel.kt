package com.bradania.zotero.ink

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.ReadingTally
import com.bradania.zotero.reading.StaleStructureTables
import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.zotero.util.SidecarFile
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class InkDocModel(
  private val store: InkSidecarStore?,
  private val device: InkDeviceRecord.Store? = store?.deviceRecord(),
  private val contentSha1: (suspend () -> String?)? = store?.let { s -> suspend { s.contentSha1() } },
) {
  /**
   * The current sidecar bytes in memory: null until the first load, replaced
   * by each publish.
   */
  @Volatile
  var doc: ByteArray? = null
    private set

  /**
   * The parsed surfaces, decoded once per [doc] and keyed by its reference.
   * [load] and [publish] set it off-main before swapping [doc] in.
   */
  @Volatile
  private var parsed: Parsed? = null

  /** The parsed [doc], rebuilt when [doc] has been published a new array since. */
  private fun parsed(): Parsed? {
    val bytes = doc ?: return null
    val memo = parsed
    // The memo is matched by array reference, not content, so every published array gets its own
    // parse, even when its bytes equal the last one's.
    if (memo?.bytes === bytes) return memo
    return Parsed(bytes).also { parsed = it }
  }

  /** Invoked after a notifying publish, on the calling coroutine. */
  var onChanged: (() -> Unit)? = null

  /** Reading tally attached by the owner. */
  var tally: ReadingTally? = null

  /** Bumped once per publish; a Compose state so readers recompose on change. */
  var revision: Int by singletonIntStateOf(0)
    private set

  /** The device's identity record, loaded off-main with the doc. */
  @Volatile
  var deviceRecord: InkDeviceRecord? = null
    internal set

  /** Serializes loads, mutations and adoptions. */
  private val lock = Mutex()

  /** A storeless model has no persistence: its bytes are runtime-only. */
  val persistent: Boolean get() = store != null

  /** Reads the sidecar, parses it on the default dispatcher and swaps it in;
   * the device record loads on the IO dispatcher. */
  suspend fun load() {
    val loaded = store ?: return
    lock.withLock {
      val bytes = loaded.load()
      // The memo is set before the doc. A reader that sees the new doc then finds its parse ready
      // and does not decode it on its own thread.
      parsed = withContext(Dispatchers.Default) { bytes.parseAndPrime() }
      doc = bytes
      val deviceStore = device
      deviceRecord = if (deviceStore == null) null else withContext(Dispatchers.IO) { deviceStore.load() }
    }
  }

  /** The device-side evidence for one observation round, or null before load.
   * Doc, buckets and record are taken in one critical section; the content
   * digest and the stale-tables folder are resolved after the lock is released. */
  suspend fun readingEvidence(): ReadingEvidence? {
    // Returning null from inside withLock still releases the mutex, because withLock is inline.
    val (bytes, buckets, record) = lock.withLock {
      val bytes = doc ?: return null
      Triple(bytes, readingBuckets(), deviceRecord)
    }
    // A failing digest leaves sha1 null instead of failing the whole round.
    val sha1 = runCatching { contentSha1?.invoke() }.getOrNull()
    val staleFolder = store?.pdf?.let { StaleStructureTables.directoryFor(it) }
    return ReadingEvidence(bytes, buckets, record, sha1, staleFolder)
  }

  /** Adopt already-complete bytes: save them, publish with notification and
   * record the round if one is given. */
  suspend fun adopt(updated: ByteArray, round: InkDeviceRecord.Round? = null) {
    lock.withLock {
      store?.save(updated)
      publish(updated)
      if (round != null) recordRound(round)
    }
  }

  /**
   * Fold [next] into the bytes on disk under the store's file lock and publish
   * the result; without a store, fold into [doc]. [next] yields complete bytes
   * or null to keep what is there. The round, if given, is recorded either way.
   * Returns whether [next] produced bytes that were adopted.
   */
  suspend fun adoptFrom(round: InkDeviceRecord.Round? = null, next: (ByteArray?) -> ByteArray?): Boolean = lock.withLock {
    val store = this@InkDocModel.store
    val result: ByteArray? = if (store == null) {
      val merged = next(doc)
      if (merged != null) publish(merged)
      merged
    } else {
      var produced: ByteArray? = null
      // When next yields null, the on-disk bytes go back unchanged, so no change is reported;
      // produced keeps what next returned.
      val change = store.update(doc) { onDisk ->
        next(onDisk)?.also { produced = it } ?: onDisk
      }
      // With no change, the bytes found on disk may still be newer than doc; they are shown
      // without firing onChanged.
      if (change.changed) publish(change.after) else showIfForeign(change.before)
      // Bytes that next produced but that equal what is on disk count as not adopted.
      if (change.changed) produced else null
    }
    // Recorded even when nothing was adopted, against whatever doc now holds.
    if (round != null) recordRound(round)
    result != null
  }

  /**
   * Merges [incoming] into the bytes on disk (or takes it as is when there are
   * none) through [adoptFrom]. Returns whether the document changed.
   */
  suspend fun mergeIn(incoming: ByteArray, merge: (ByteArray, ByteArray) -> ByteArray = { x, y -> BradaniaCore.mergeInk(x, y) }): Boolean =
    adoptFrom(next = { onDisk -> onDisk?.let { merge(it, incoming) } ?: incoming })

  /** Mutex held: parses off-main, then swaps in the bytes and bumps the revision. */
  private suspend fun publish(updated: ByteArray, notify: Boolean = true) {
    parsed = withContext(Dispatchers.Default) { primeUpdate(updated) }
    doc = updated
    revision++
    if (notify) onChanged?.invoke()
  }

  /** Publishes [before] without notifying when it differs from [doc]: the file
   * held bytes this model had not seen. Compared by value, since equal bytes
   * may be distinct arrays. */
  private suspend fun showIfForeign(before: ByteArray) {
    // The first test compares references and skips the content scan when before is doc itself. A
    // null doc always counts as differing.
    if (doc != before && !before.contentEquals(doc)) publish(before, notify = false)
  }

  /**
   * Applies [op] to the current bytes under the store's file lock. An exception
   * from [op] is logged and yields null; a real change is published and passed
   * to [after], otherwise differing on-disk bytes are shown. Null without a
   * store or before load.
   */
  private suspend fun mutate(tag: String, after: (suspend (before: ByteArray, after: ByteArray) -> Unit)? = null, op: (ByteArray) -> ByteArray): SidecarFile.Change? {
    val store = this@InkDocModel.store ?: return null
    return lock.withLock {
      val current = doc ?: return@withLock null
      // op is not a suspend function and runs inside store.update, so a failure is captured here
      // and handled after update returns.
      var failure: Exception? = null
      val change = store.update(current) { bytes ->
        try {
          op(bytes)
        } catch (e: Exception) {
          failure = e
          // Returning the input bytes unchanged leaves the failed op without effect on the
          // content.
          bytes
        }
      }
      failure?.let {
        // Wrapped so that a logging failure cannot escape while the mutex is held.
        runCatching { Log.e(TAG, "$tag failed", it) }
        // A failed op yields null even if the on-disk bytes moved meanwhile.
        return@withLock null
      }
      if (change.changed) {
        publish(change.after)
        // Runs after publish with the mutex still held. Hooks that read readingBuckets() see the
        // after bytes.
        after?.invoke(change.before, change.after)
      } else {
        showIfForeign(change.before)
      }
      change
    }
  }

  /** Applies [function] to the device record on the IO dispatcher; a no-op
   * without a device store. */
  private suspend fun noteDeviceLocked(function: (InkDeviceRecord) -> InkDeviceRecord) {
    val record = device ?: return
    withContext(Dispatchers.IO) { record.noteDeviceLocked(this@InkDocModel, function) }
  }

  /** Records a reading stroke in the device record, from the mutation's own
   * before/after bytes. Only strokes that added ids count; a bucket's first
   * stroke carries a basis stamped with the current time. */
  private suspend fun recordStroke(bucket: Long, before: ByteArray, after: ByteArray, basisJson: String?, deviceBasisJson: String?, content: String?, card: InkDeviceRecord.Card?) {
    if (device == null) return
    val beforeIds = readingStrokeIds(before, bucket)
    // Only ids new to this bucket count: before {a, b} and after {a, b, c} give {c}.
    val added = readingStrokeIds(after, bucket) - beforeIds
    // No new stroke id: nothing to record
    if (added.isEmpty()) return
    // The bucket had no strokes before this mutation, so this stroke opens it.
    val first = beforeIds.isEmpty()
    val now = Instant.now()
    val basis = if (first) {
      // Without a device basis, fall back to one written from basisJson
      (deviceBasisJson?.let { InkDeviceRecord.Basis.of(it) }
        ?: InkDeviceRecord.Basis.written(basisJson, now = now))?.stamped(now, content)
    } else {
      null
    }
    // The identity is read from doc, which publish has already set to the after bytes.
    val identity = writtenReadingBucket(bucket)?.let { b -> b.basisIdentity ?: b.identity }
    noteDeviceLocked { it.afterStroke(bucket, first, basis, identity, now, card) }
  }

  /**
   * Records the erase of a bucket's last stroke in the device record, locating
   * the bucket in the bytes before the erase. Does nothing while the bucket
   * still has strokes.
   */
  private suspend fun recordErase(strokeId: String, before: ByteArray) {
    if (device == null) return
    // The bucket is found in the bytes before the erase, since the bucket holding the stroke may
    // not be readable from the after bytes.
    val located = runCatching { InkDocText.readingBuckets(before) }.getOrNull()?.firstOrNull { strokeId in strokeIds(it) } ?: return
    // readingBuckets() already reflects the after bytes, so this checks what is left once the
    // stroke is gone.
    if (readingBuckets()[located.bucket]?.strokes?.isNotEmpty() == true) return
    val fallback = runCatching { InkDocText.parse(located.text.toByteArray()) as? Map<*, *> }.getOrNull()
    noteDeviceLocked { it.afterLastStrokeErased(located.bucket, located.basisIdentity ?: located.identity, fallback?.get("space") as? String, (fallback?.get("anchorWidth") as? InkDocText.Raw)?.text) }
  }

  /** Mutex held: records the round against the current bytes. */
  private suspend fun recordRound(round: InkDeviceRecord.Round) {
    val bytes = doc ?: return
    noteDeviceLocked { it.afterRound(bytes, round.remote) }
  }

  private fun readingStrokeIds(doc: ByteArray, bucket: Long): Set<String> = runCatching { InkDocText.readingBuckets(doc) }.getOrNull()?.find { it.bucket == bucket }?.let(::strokeIds).orEmpty()

  /** A bucket's stroke ids (empty when unreadable). */
  private fun strokeIds(bucket: InkDocText.Bucket): Set<String> {
    val root = runCatching { InkDocText.parse(bucket.text.toByteArray()) as? Map<*, *> }.getOrNull()
      ?: return emptySet()
    return (root["strokes"] as? List<*>).orEmpty().mapNotNullTo(HashSet()) { (it as? Map<*, *>)?.get("id") as? String }
  }

  suspend fun addStroke(pageIndex: Int, documentId: String, points: List<InkPoint>, colorHex: String, widthPt: Double): String? {
    val change = mutate(
      tag = "add stroke",
      op = AddStrokeAction(this, pageIndex, documentId, points, colorHex, widthPt),
    ) ?: return null
    val before = pageStrokesOf(change.before, pageIndex).mapTo(HashSet()) { it.id }
    // Null when the mutation added no stroke to this page.
    return pageStrokesOf(change.after, pageIndex).firstOrNull { it.id !in before }?.id
  }

  class RemovedStroke(val pageIndex: Int, val stroke: StoredStroke)

  suspend fun removeStroke(strokeId: String): RemovedStroke? {
    // Assigned inside op, before mutate returns
    var removed: RemovedStroke? = null
    val change = mutate(
      tag = "erase",
      op = { bytes ->
        val found = strokesOf(bytes).firstNotNullOfOrNull { (page, plist) ->
          plist.find { it.id == strokeId }?.let { RemovedStroke(page, it) }
        }
        removed = found
        if (found == null) bytes else store!!.removeStroke(bytes, strokeId)
      },
    ) ?: return null
    /**
     * A stroke found but not actually removed is not reported.
     */
    return removed.takeIf { change.changed }
  }

  private fun strokesOf(bytes: ByteArray): Map<Int, List<StoredStroke>> {
    // Bytes equal to the current doc use the parse memo; anything else is parsed afresh
    val current = doc
    // A reference match skips the byte comparison; equal content reuses the memo.
    return if (current != null && (current === bytes || current.contentEquals(bytes))) {
      allPageStrokes()
    } else {
      parsePdfSurface(bytes).pages
    }
  }

  private fun pageStrokesOf(bytes: ByteArray, pageIndex: Int): List<StoredStroke> = strokesOf(bytes)[pageIndex].orEmpty()

  fun readingBuckets(): Map<Long, ReadingBucket> = parsed()?.let { runCatching { it.reading }.getOrDefault(emptyMap()) }.orEmpty()

  /** The written reading bucket of [doc] for [bucket], from the parse memo.
   * Null before load or when unreadable. */
  internal fun writtenReadingBucket(bucket: Long): InkDocText.Bucket? {
    val memo = parsed() ?: return null
    return runCatching { memo.written[bucket] }.getOrNull()
  }

  /** Adds a stroke to a reading bucket, recording it in the device record
   * after the mutation; [card] is passed along to that record. Returns the
   * new stroke's id. */
  suspend fun addReadingStroke(bucket: Long, identityJson: String, space: String, anchorWidth: Double?, documentId: String, points: List<InkPoint>, colorHex: String, width: Double, basisJson: String? = null, deviceBasisJson: String? = null, card: InkDeviceRecord.Card? = null): String? {
    // Read before the mutex is taken. It only decides whether to fetch the digest, which must be
    // fetched out here because op cannot suspend.
    val beforeIds = readingBuckets()[bucket]?.strokes?.mapTo(HashSet()) { it.id }.orEmpty()
    // Only a bucket's first stroke needs the content digest, and only when a
    // device record is kept.
    val content = if (device != null && beforeIds.isEmpty()) runCatching { contentSha1?.invoke() }.getOrNull() else null
    val change = mutate(
      tag = "add reading stroke",
      after = { before, after -> recordStroke(bucket, before, after, basisJson, deviceBasisJson, content, card) },
      op = {
        store!!.addReadingStroke(
          it,
          bucket,
          identityJson,
          space,
          anchorWidth,
          documentId,
          points,
          colorHex,
          width,
          basisJson,
        )
      },
    ) ?: return null
    // The first id that is in the bucket after the mutation but was not there before; null when
    // none was added.
    return (readingStrokeIds(change.after, bucket) - readingStrokeIds(change.before, bucket)).firstOrNull()
  }

  suspend fun rewriteReadingBucket(bucket: Long, space: String, anchorWidth: Double?, strokes: List<Triple<String, Double, List<InkPoint>>>) {
    mutate("rewrite reading bucket", op = RewriteReadingBucketAction(this, bucket, space, anchorWidth, strokes))
  }

  suspend fun removeReadingStroke(strokeId: String) {
    mutate(
      tag = "erase reading",
      after = { before, _ -> recordErase(strokeId, before) },
      op = { store!!.removeStroke(it, strokeId) },
    )
  }

  /** The parsed `notes` object, memoized with the rest. Empty when unreadable. */
  fun noteStrokes(): Map<String, List<StoredStroke>> = parsed()?.let { runCatching { it.notes }.getOrDefault(emptyMap()) }.orEmpty()

  /** Strokes stored under any of this note's keys (see NoteInk.strokesOf). */
  fun noteStrokes(rowId: String, remoteKey: String?): List<StoredStroke> = NoteInk.strokesOf(noteStrokes(), NoteInk.keysOf(rowId, remoteKey))

  /**
   * One note's ink: [added] and [erased] apply under the note's current key,
   * and the note's other keys are handed to the core alongside. Returns
   * whether the document changed.
   */
  suspend fun writeNote(rowId: String, remoteKey: String, added: List<NoteStroke>, erased: Collection<String>, core: NoteInk.Core = NoteInk.Core.Native): Boolean {
    val documentId = NoteInk.keyOf(rowId, remoteKey)
    // The note's other keys are all of its keys except the current one.
    val params = NoteInk.setParams(documentId, added, erased, NoteInk.keysOf(rowId, remoteKey) - documentId)
    val change = mutate(tag = "note ink") { core.setStrokes(it, params) }
    return change?.changed == true
  }

  /**
   * Prepares note ink before upload with [round], through [adoptFrom]; the
   * retired-notes file is derived from the PDF. Returns whether the bytes
   * were adopted.
   */
  suspend fun prepareNotes(round: NoteInkRound, core: NoteInk.Core = NoteInk.Core.Native): Boolean {
    val retired = store?.pdf?.let { NoteInkRetired(NoteInkRetired.fileFor(it)) }
    return adoptFrom {
      // With no bytes on disk there is nothing to prepare, and adoptFrom then reports false.
      if (it == null) return@adoptFrom null
      val admitted = round.prepare(it, retired, core)
      // Returning null when prepare left the bytes as they were keeps the file untouched.
      if (admitted.contentEquals(it)) null else admitted
    }
  }

  fun pageStrokes(pageIndex: Int): List<StoredStroke> = allPageStrokes()[pageIndex].orEmpty()

  /** Stroke colors of the pages that have strokes. */
  fun inkedPageColors(): Map<Int, List<Int>> = allPageStrokes().filterValues { it.isNotEmpty() }.mapValues { (_, v) -> v.map { it.colorArgb } }

  /**
   * Number of page groups in the `pdf` surface; falls back to the length of
   * the raw `pdf` array, then to 0.
   */
  val inkedPageCount: Int
    get() {
      val memo = parsed() ?: return 0
      return runCatching { memo.pdf.groupCount }.getOrElse {
        // Used only when the pdf surface fails to decode; unparsable JSON gives 0.
        runCatching { JSONObject(String(memo.bytes)).optJSONArray("pdf")?.length() ?: 0 }.getOrDefault(0)
      }
    }

  /** Page strokes of [doc], empty before load. */
  private fun allPageStrokes(): Map<Int, List<StoredStroke>> = parsed()?.pdf?.pages.orEmpty()

  /** A memoized parse of one byte array; each surface is decoded lazily on
   * first use. */
  internal class Parsed(val bytes: ByteArray) {
    val pdf: PdfSurface by lazy { parsePdfSurface(bytes) }
    val reading: Map<Long, ReadingBucket> by lazy { parseReadingBuckets(bytes) }
    val written: Map<Long, InkDocText.Bucket> by lazy { InkDocText.readingBuckets(bytes).associateBy { it.bucket } }
    val notes: Map<String, List<StoredStroke>> by lazy { NoteInk.parse(bytes) }

    /** Forces the pdf and reading surfaces, ignoring failures. */
    fun prime(): Parsed {
      // A failed lazy initializer is not cached, so a surface that fails here is decoded again on
      // its next access, where callers wrap it in runCatching.
      runCatching { pdf }
      runCatching { reading }
      return this
    }
  }

  /** [staleFolder]: the stale structure tables directory for the PDF, if any. */
  class ReadingEvidence(val doc: ByteArray, val buckets: Map<Long, ReadingBucket>, val record: InkDeviceRecord?, val contentSha1: String?, val staleFolder: java.io.File?)

  companion object {
    private const val TAG = "BradaniaInk"

    /** [addStroke]'s edit of the sidecar bytes, as [AddStrokeAction] runs it. */
    internal fun addStrokeLambda(model: InkDocModel, pageIndex: Int, documentId: String, points: List<*>, colorHex: String, widthPt: Double, bytes: ByteArray): ByteArray =
      model.store!!.addStroke(bytes, pageIndex, documentId, points.filterIsInstance<InkPoint>(), colorHex, widthPt)

    /** [rewriteReadingBucket]'s edit of the sidecar bytes, as [RewriteReadingBucketAction] runs it. */
    @Suppress("UNCHECKED_CAST")
    internal fun rewriteReadingBucketLambda(model: InkDocModel, bucket: Long, space: String, anchorWidth: Double?, strokes: List<*>, bytes: ByteArray): ByteArray =
      model.store!!.rewriteReadingBucket(bytes, bucket, space, anchorWidth, strokes as List<Triple<String, Double, List<InkPoint>>>)
  }
}
