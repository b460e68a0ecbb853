package com.bradania.zotero.ink

import java.security.NoSuchAlgorithmException
import org.json.JSONException

/** Where a document's ink is stored remotely and moved between devices. */
interface InkTransport {
  /**
   * What the server holds; [Remote.mergedDoc] is null when it holds nothing.
   *
   * [Remote.unreadableGenerations] counts member files that could not be read.
   */
  @Throws(NoSuchAlgorithmException::class, JSONException::class)
  suspend fun fetch(): Remote

  /**
   * Write [doc] against [existing] and return the new version.
   *
   * Throws [InkTransportConflict] when the server's ink changed since it was fetched.
   */
  @Throws(InkTransportConflict::class, InkTransportReadOnly::class, NoSuchAlgorithmException::class)
  suspend fun push(doc: ByteArray, existing: Remote): String

  /**
   * mergedDoc and version may each be null. As a data class holding a ByteArray, equality compares
   * mergedDoc by reference, not by contents.
   */
  data class Remote(
      val mergedDoc: ByteArray?,
      val version: String?,
      val files: List<RemoteFile>,
      val unreadableGenerations: Int = 0,
  )

  /** One remote member file. */
  data class RemoteFile(
      val id: String,
      val fileName: String?,
      val filehash: String?,
      /** The file's version; zero by default. */
      val version: Int = 0,
  )
}
