package com.bradania.zotero.ink

import com.bradania.zotero.core.BradaniaCore
import org.json.JSONArray
import org.json.JSONObject

/** Folds generation cells into one Ink document via the core.
 *
 *  The [core] function is injected and defaults to [BradaniaCore.inkFoldGenerations].
 */
object InkGenerations {
  class Folded(val doc: ByteArray?, val unreadable: Int)

  /** Fold all generations; [Folded.doc] is null when the response carries no folded document. */
  fun fold(
    generations: List<ByteArray>,
    core: (ByteArray) -> ByteArray = BradaniaCore::inkFoldGenerations,
  ): Folded {
    val request = JSONObject()
      .put("generations", JSONArray(generations.map { String(it, Charsets.UTF_8) }))
      .toString()
    val response = JSONObject(String(core(request.toByteArray(Charsets.UTF_8)), Charsets.UTF_8))
    /**
     * A missing key, a JSON null or a non-string value all leave the document null instead of
     * throwing.
     */
    val folded = response.opt("folded") as? String
    /**
     * A missing unreadable count reads as 0.
     */
    return Folded(folded?.toByteArray(Charsets.UTF_8), response.optInt("unreadable"))
  }
}
