package com.bradania.zotero.translation

/**
 * The source side of a document's translation: detects the language of the
 * document's units and decides how, or whether, a target can be produced.
 */
class ReadingTranslationSource(
  private val state: ReadingTranslationState,
  private val systemTranslator: SystemTranslationProvider?,
) {
  /** The units list last classified, with its detected language code. */
  @Volatile
  private var detected: Pair<List<ReadingTranslationUnit>, String>? = null

  /**
   * Without a system translator this is always "en" and no detection runs.
   */
  fun language(): String {
    if (systemTranslator == null) return "en"
    val units = state.units
    // The cache is keyed by identity of the units list, so a new list with equal contents is
    // detected again.
    detected?.let { (classifiedUnits, code) ->
      if (classifiedUnits === units) return code
    }
    val code = if (units.isEmpty()) {
      "en"
    } else {
      TranslationSourceLanguage.detect(units.map(ReadingTranslationUnit::text))
    }
    // The pair is replaced whole, so a racing caller at worst repeats detection and never sees a
    // mismatched code.
    detected = units to code
    return code
  }

  /** The route that translating into [target] takes from the detected source language. */
  fun route(target: TranslationTargetLanguage): TranslationTarget.Route =
    TranslationTarget.route(target, language(), systemTranslator)

  /** Whether translating into [target] uses the on-device route or takes model work. */
  fun sharesWork(target: TranslationTargetLanguage): Boolean =
    route(target) == TranslationTarget.Route.ON_DEVICE ||
      TranslationTarget.takesModelWork(target, language())

  /** Why no paragraph translation can be produced for [target] (see [SourceHold]),
   * or `null` when there are no units or some route can produce one. */
  fun hold(target: TranslationTargetLanguage): SourceHold? {
    // With no units there is nothing to hold back, so this returns no hold even though language()
    // would report "en".
    if (state.units.isEmpty()) return null
    val sourceLevelCode = language()
    if (TranslationSourceLanguage.sameLanguage(sourceLevelCode, target.code)) {
      return SourceHold.SAME_LANGUAGE
    }
    return when (TranslationTarget.route(target, sourceLevelCode, systemTranslator)) {
      TranslationTarget.Route.ON_DEVICE -> null
      TranslationTarget.Route.UNAVAILABLE ->
        // Model work can still produce the translation; otherwise it is unsupported.
        if (TranslationTarget.takesModelWork(target, sourceLevelCode)) null
        else SourceHold.UNSUPPORTED
      TranslationTarget.Route.SYSTEM -> {
        val pairInstalled = TranslationTarget.systemAvailability(
          sourceLevelCode,
          target.code,
          systemTranslator,
        ) == TranslationTarget.SystemAvailability.INSTALLED
        // A usable offload backend can serve model work under a SYSTEM route.
        val modelServes = TranslationTarget.takesModelWork(target, sourceLevelCode) &&
          TranslationOffload.current?.isUsable() == true
        // A SYSTEM route is held only when the pair is not installed and no usable offload can
        // serve model work.
        if (pairInstalled || modelServes) null else SourceHold.PACK_MISSING
      }
    }
  }
}
