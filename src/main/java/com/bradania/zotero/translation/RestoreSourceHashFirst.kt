/*
 * Adapts the store companion's sourceHash into a (String) -> String function.
 */
package com.bradania.zotero.translation

internal class RestoreSourceHashFirst(
  private val companion: ParagraphTranslationStore.Companion,
) : (String) -> String {

  override fun invoke(value: String): String = companion.sourceHash(value)
}
