package com.bradania.zotero.ink

/** Per-attachment map of item versions, persisted through the sync state store. */
class InkItemTable(
  private val store: InkSyncStateStore?,
  private val attachmentKey: String,
  val versions: Map<String, Int>,
) {
  /** Stores [versions] in the attachment's sync state, if there is a store. */
  fun commit() {
    // With no store nothing persists; copy keeps the other state fields.
    store?.update(attachmentKey) { it.copy(itemVersions = versions) }
  }
}
