package com.bradania.zotero.translation

import java.util.Locale

/**
 * The language translations go into, and whether a language pair can be
 * translated here at all.
 *
 * The target is the one chosen in the in-app picker, or the device's
 * preferred supported language while nothing is chosen. An empty stored
 * code disables translation.
 *
 * Pure decision logic behind replaceable seams, so it can be tested on
 * the JVM.
 */
object TranslationTarget {

    /** How a target gets translated here: the on-device model, the
     *  system translator, or not at all. */
    enum class Route { ON_DEVICE, SYSTEM, UNAVAILABLE }

    /** The system translator's state for one language pair. */
    enum class SystemAvailability {
        INSTALLED,
        SUPPORTED,
        UNSUPPORTED,
        UNKNOWN;

        /** Whether the system translator can handle the pair. */
        val hasPair: Boolean get() = this == INSTALLED || this == SUPPORTED
    }

    /** The stored choice: null means "never chosen — follow the
     *  device"; the empty code means translation has no target and
     *  stays off. */
    var storedCode: () -> String? = { null }

    /** The device's preferred languages, tags only — the fallback
     *  when nothing is chosen. */
    var deviceLanguages: () -> List<String> = {
        listOf(Locale.getDefault().toLanguageTag())
    }

    /** Whether this screen runs the on-device model. */
    var modelRunsHere: () -> Boolean = { true }

    /** The system translator's state for [source] → [target], or
     *  UNSUPPORTED when there is no provider or no answer. */
    fun systemAvailability(
        source: String,
        target: String,
        system: SystemTranslationProvider? = SystemTranslation.provider,
    ): SystemAvailability = system?.availability(source, target) ?: SystemAvailability.UNSUPPORTED

    /** The chosen target, or the device's preferred supported language
     *  while nothing is chosen; null when translation is disabled. */
    val selected: TranslationTargetLanguage?
        get() {
            // A null stored code means nothing was ever chosen, so the device's languages decide.
            // This is distinct from the empty code below, which turns translation off even when
            // the device has a supported language.
            val code = storedCode() ?: return TranslationTargetLanguage.preferred(deviceLanguages())
            return if (code.isEmpty()) {
                null // the empty code: translation is disabled
            } else {
                TranslationTargetLanguage.named(code)
            }
        }

    /** The target in effect: the selected language, else the built-in
     *  default. */
    val current: TranslationTargetLanguage
        get() = selected ?: TranslationTargetLanguage.JAPANESE

    /** The selected target when it can be translated to from English,
     *  else null. */
    val translating: TranslationTargetLanguage?
        get() = selected?.takeIf { translates(it) }

    /** Whether [language] is a translatable target for [source]: the
     *  pair has a route, or it takes model work here. */
    fun translates(language: TranslationTargetLanguage, source: String = "en"): Boolean = route(language, source) != Route.UNAVAILABLE || takesModelWork(language, source)

    /** Whether translating to [language] takes model work on a screen
     *  that doesn't run the model: an English source and a language
     *  the on-device model carries. */
    fun takesModelWork(language: TranslationTargetLanguage, source: String = "en"): Boolean = !modelRunsHere() &&
        TranslationSourceLanguage.isEnglish(source) &&
        TranslationLanguageGate.statusOf(language.code) == TranslationLanguageGate.Status.ON_DEVICE

    /** Whether a [route] brings the model into play: the on-device
     *  route, or [takesModelWork]. */
    fun wantsModelWork(route: Route, takesModelWork: () -> Boolean): Boolean = route == Route.ON_DEVICE || takesModelWork()

    /** The route for one target under explicit inputs. The same
     *  language on both sides → UNAVAILABLE. A non-English source → the
     *  system translator when it has the pair or hasn't answered, else
     *  UNAVAILABLE. From English: on-device where the gate allows it and
     *  the model runs here, else the system translator's pair, else
     *  UNAVAILABLE. */
    fun route(gate: TranslationLanguageGate.Status, system: SystemAvailability, modelRunsHere: Boolean, source: String = "en", target: String): Route = when {
        // Checked first, so a pair with the same language on both sides stays unavailable even
        // when the system translator reports the pair or the gate allows the model.
        TranslationSourceLanguage.sameLanguage(source, target) -> Route.UNAVAILABLE
        // A non-English source never takes the on-device route. UNKNOWN counts as usable here,
        // whereas from English only INSTALLED or SUPPORTED reach SYSTEM.
        !TranslationSourceLanguage.isEnglish(source) -> when {
            system.hasPair || system == SystemAvailability.UNKNOWN -> Route.SYSTEM
            else -> Route.UNAVAILABLE
        }
        // The gate alone is not enough: on a screen that doesn't run the model, an ON_DEVICE
        // language falls through to the system translator's pair, or to UNAVAILABLE.
        gate == TranslationLanguageGate.Status.ON_DEVICE && modelRunsHere -> Route.ON_DEVICE
        system.hasPair -> Route.SYSTEM
        else -> Route.UNAVAILABLE
    }

    /** Route against live availability from [system] and the gate's
     *  status for [language]. */
    fun route(
        language: TranslationTargetLanguage,
        source: String = "en",
        system: SystemTranslationProvider? = SystemTranslation.provider,
    ): Route = route(
        gate = TranslationLanguageGate.statusOf(language.code),
        system = systemAvailability(source, language.code, system),
        modelRunsHere = modelRunsHere(),
        source = source,
        target = language.code,
    )

    /** The route for the selected target; UNAVAILABLE when there is
     *  none. */
    val route: Route
        get() {
            val language = selected
            // Without a selection the route is UNAVAILABLE; it does not fall back to the built-in
            // default that current uses.
            if (language == null) return Route.UNAVAILABLE
            return route(language)
        }

    /** Every supported target with its route from English here, in
     *  picker order. */
    fun choices(): List<Pair<TranslationTargetLanguage, Route>> {
        // Read once, so every row of the picker is routed under the same answer.
        val runsHere = modelRunsHere()
        return TranslationTargetLanguage.all.map { language ->
            language to route(
                gate = TranslationLanguageGate.statusOf(language.code),
                system = systemAvailability("en", language.code),
                modelRunsHere = runsHere,
                source = "en",
                target = language.code,
            )
        }
    }
}
