/*
 * Same delegation as RestoreSourceHashFirst: invoking it returns companion's sourceHash.
 */
package com.bradania.zotero.translation

internal class RestoreSourceHashSecond(
  private val companion: ParagraphTranslationStore.Companion,
) : (String) -> String {

  override fun invoke(value: String): String = companion.sourceHash(value)
}
