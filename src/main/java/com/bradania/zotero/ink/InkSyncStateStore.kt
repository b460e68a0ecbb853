package com.bradania.zotero.ink

import android.content.Context
import android.content.SharedPreferences
import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.zotero.AccountStore
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Per-account sync state for documents' ink, stored as one JSON entry per document id:
 * the last pushed version, the known item versions, where each sidecar was read from,
 * and the fingerprint of the document bytes last known to be in step.
 */
class InkSyncStateStore(
    context: Context,
    accountId: String = AccountStore.activeIdOrAnonymous,
) {
  /**
   * The file name is derived from accountId, so each account reads and writes its own entries.
   */
  private val prefs =
      context.getSharedPreferences(
          AccountStore.prefsName("ink_sync_state", accountId),
          Context.MODE_PRIVATE,
      )

  /**
   * [itemVersions] maps item keys to the versions last recorded for them.
   *
   * [sidecarSources] records where each sidecar was last read from.
   *
   * [inStepDigest] is the SHA-256 fingerprint of the document bytes last recorded as in
   * step, [NOTHING_IN_STEP] when a round left changes unsent before anything was, or null
   * when nothing has been recorded.
   *
   * [updateOnlyPushRefused] marks that a push was refused by a server that only accepts
   * updates; it is written to storage only when set.
   */
  data class State(
      val lastPushedVersion: String? = null,
      val remoteDeleted: Boolean = false,
      val readOnly: Boolean = false,
      val itemVersions: Map<String, Int> = emptyMap(),
      val sidecarSources: Map<String, FileSource> = emptyMap(),
      val inStepDigest: String? = null,
      val updateOnlyPushRefused: Boolean = false,
  )

  /**
   * Returns a default State when nothing is stored for the document or the stored JSON cannot be
   * parsed, so this never throws on bad data.
   */
  fun get(documentId: String): State {
    val raw = prefs.getString(documentId, null) ?: return State()
    return runCatching {
          val json = JSONObject(raw)
          val itemsJson = json.optJSONObject("itemVersions")
          val sourcesJson = json.optJSONObject("sidecarSources")
          // Missing keys read back as defaults: strings become "" and then null, booleans false,
          // item versions 0. Sidecar sources that FileSource.of does not recognize are dropped.
          State(
              lastPushedVersion = json.optString("lastPushedVersion").ifEmpty { null },
              remoteDeleted = json.optBoolean("remoteDeleted"),
              readOnly = json.optBoolean("readOnly"),
              itemVersions =
                  itemsJson?.let { items -> items.keys().asSequence().associateWith { items.optInt(it) } }
                      ?: emptyMap(),
              sidecarSources =
                  sourcesJson?.let { sources ->
                    sources.keys().asSequence()
                        .mapNotNull { key -> FileSource.of(sources.optString(key))?.let { key to it } }
                        .toMap()
                  } ?: emptyMap(),
              inStepDigest = json.optString("inStepDigest").ifEmpty { null },
              updateOnlyPushRefused = json.optBoolean("updateOnlyPushRefused"),
          )
        }
        .getOrDefault(State())
  }

  /** Read [documentId]'s current state, transform it, and persist the result. */
  fun update(documentId: String, change: (State) -> State) {
    val next = change(get(documentId))
    // The whole entry is rewritten on every update. apply() writes to disk in the background, but
    // a later get() on the same prefs already sees the new value.
    prefs
        .edit()
        .putString(
            documentId,
            JSONObject()
                .putOpt("lastPushedVersion", next.lastPushedVersion)
                .put("remoteDeleted", next.remoteDeleted)
                .put("readOnly", next.readOnly)
                .put("itemVersions", JSONObject().apply {
                  next.itemVersions.forEach { (key, version) -> put(key, version) }
                })
                .put("sidecarSources", JSONObject().apply {
                  next.sidecarSources.forEach { (key, source) -> put(key, source.wire) }
                })
                .putOpt("inStepDigest", next.inStepDigest)
                .also {
                  // The flag is stored only when true, so an absent key reads back as false.
                  if (next.updateOnlyPushRefused) it.put("updateOnlyPushRefused", true)
                }
                .toString(),
        )
        .apply()
  }

  /** Where [itemKey]'s sidecar was last read from, or `null` if none was recorded. */
  fun sidecarSource(documentId: String, itemKey: String): FileSource? =
      get(documentId).sidecarSources[itemKey]

  /**
   * Record where [itemKey]'s sidecar was read from, persisted only when it differs from
   * what is already stored.
   */
  fun rememberSidecarSource(documentId: String, itemKey: String, source: FileSource) {
    if (get(documentId).sidecarSources[itemKey] == source) return
    update(documentId) { it.copy(sidecarSources = it.sidecarSources + (itemKey to source)) }
  }

  /**
   * Record what a sync round left the document as.
   *
   * A round that left changes unsent keeps the previous fingerprint, or marks
   * [NOTHING_IN_STEP] when there was none. Otherwise the outcome is fingerprinted when
   * [ranItems] is set or [local] matched the previous fingerprint; in any other case the
   * previous fingerprint stays.
   */
  fun noteRound(
      documentId: String,
      local: ByteArray,
      outcomeDoc: ByteArray,
      leftUnsent: Boolean,
      ranItems: Boolean = true,
  ) {
    // For example, if a round left changes unsent and nothing was recorded before, "-" is stored.
    // A clean round with ranItems stores digest(outcomeDoc).
    val inStepDigest = get(documentId).inStepDigest
    val thisRound =
        if (leftUnsent) {
          // "-" can never equal a 64-character hex digest, so inStep then returns false rather
          // than null.
          inStepDigest ?: InkSyncStateStore.NOTHING_IN_STEP
        } else if (ranItems || inStepDigest == digest(local)) {
          digest(outcomeDoc)
        } else inStepDigest
    // Skips the write when the fingerprint is unchanged.
    if (thisRound == inStepDigest) return
    update(documentId) { it.copy(inStepDigest = thisRound) }
  }

  /**
   * Record a round that broke off by fingerprinting [local]. Only the first such round
   * records: an existing fingerprint is never overwritten here.
   */
  fun noteBrokenRound(documentId: String, local: ByteArray) {
    // A later broken round keeps the earlier fingerprint, including "-".
    if (get(documentId).inStepDigest != null) return
    update(documentId) { it.copy(inStepDigest = digest(local)) }
  }

  /**
   * Whether [doc] matches the fingerprint last recorded as in step, or null when no
   * fingerprint has been recorded for the document.
   */
  fun inStep(documentId: String, doc: ByteArray): Boolean? =
      get(documentId).inStepDigest?.let { it == digest(doc) }

  /** Document ids whose state is marked as deleted remotely. */
  fun remoteDeletedDocumentIds(): List<String> =
      prefs.all.keys.filter { get(it).remoteDeleted }

  /**
   * Resets the flag on every document currently marked as deleted remotely.
   */
  fun clearRemoteDeleted() {
    remoteDeletedDocumentIds().forEach { update(it) { state -> state.copy(remoteDeleted = false) } }
  }

  companion object {
    const val NOTHING_IN_STEP = "-"

    /**
     * The 32-byte SHA-256 hash becomes 64 lowercase hex characters. Negative bytes format
     * unsigned, so -1 gives "ff".
     */
    fun digest(doc: ByteArray): String {
      val sha = MessageDigest.getInstance("SHA-256").digest(doc)
      return sha.joinToString("") { "%02x".format(it) }
    }
  }
}
