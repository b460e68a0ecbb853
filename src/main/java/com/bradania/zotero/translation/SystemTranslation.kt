package com.bradania.zotero.translation

/**
 * provider is volatile so an assignment on one thread is seen by readers on others.
 */
object SystemTranslation {
  /** The model id system translations are cached under. */
  const val CACHE_MODEL_ID = "system"

  /** Set by the platform when translation is available; null when it isn't. */
  @Volatile
  var provider: SystemTranslationProvider? = null
}
