package com.bradania.zotero.translation

import java.io.File

/** Builds a local [ReadingTranslationEngine] from a model file. */
internal class LocalEngineFactory(
  private val companion: ReadingTranslationEngine.Companion,
) : (File) -> ReadingTranslationEngine {

  /**
   * Passes the file straight to the companion's local builder, so it fits wherever a (File) ->
   * engine function is expected.
   */
  override fun invoke(file: File): ReadingTranslationEngine = companion.local(file)
}
