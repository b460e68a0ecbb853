package com.bradania.zotero.ink

/** A failed sidecar round, carrying the document and, if any, the round's item table. */
internal class InkSidecarRoundFailed(
  val doc: ByteArray,
  cause: Exception,
  val itemTable: InkItemTable? = null,
) : Exception(cause.message, cause)
