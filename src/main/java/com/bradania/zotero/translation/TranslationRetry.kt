package com.bradania.zotero.translation

/**
 * Retries for a translation the reader rejects.
 */
object TranslationRetry {
    /**
     * How a retry asks for the translation; [wire] is its name in requests.
     */
    enum class Variant(val wire: String) {
        /**
         * wire is what requests carry, so renaming one changes the requests without touching the
         * enum constant.
         */
        CAREFUL("careful"), WITHOUT_GLOSSARY("withoutGlossary"), ALTERNATE("alternate"), STANDARD("standard")
    }

    /** The order in which retries try the variants. */
    val LADDER = listOf(Variant.CAREFUL, Variant.WITHOUT_GLOSSARY, Variant.ALTERNATE, Variant.STANDARD)

    /**
     * How many retries one press may run.
     */
    const val MAX_RUNS_PER_PRESS = 2

    /** Asks for a close, sentence-by-sentence retranslation. */
    const val CAREFUL_SENTENCE =
        "The reader rejected an earlier translation of this paragraph. Translate it again " +
            "from the source, sentence by sentence, staying close to the source wording; do " +
            "not omit, merge or add anything. Output only the translation."

    /** Asks for a retranslation in different words. */
    const val ALTERNATE_SENTENCE =
        "The reader rejected an earlier translation of this paragraph. Translate it again " +
            "with different sentence structure and word choice, keeping every fact, number " +
            "and marker of the source. Output only the translation."

    /**
     * Whether a retry with [variant] sends the glossary.
     */
    fun usesGlossary(variant: Variant): Boolean = variant != Variant.WITHOUT_GLOSSARY

    /** The sentence added to the prompt for [variant]; null for the standard one. */
    fun addendum(variant: Variant): String? = when (variant) {
        // WITHOUT_GLOSSARY shares the careful sentence. It differs from CAREFUL only in that
        // usesGlossary is false for it.
        Variant.CAREFUL, Variant.WITHOUT_GLOSSARY -> CAREFUL_SENTENCE
        // ALTERNATE keeps the glossary but asks for new wording.
        Variant.ALTERNATE -> ALTERNATE_SENTENCE
        // The two-argument addendum then returns null, unless plainMath is set or the input
        // carries math. In that case PLAIN_MATH_SENTENCE alone is sent.
        Variant.STANDARD -> null
    }

    /**
     * [sentence] followed, when [plainMath] is set or [input] carries math, by
     * [PLAIN_MATH_SENTENCE]; null when there is neither.
     */
    fun addendum(sentence: String?, input: String, plainMath: Boolean = false): String? =
        listOfNotNull(
            sentence,
            if (plainMath || TranslationMathFidelity.carriesMath(input)) PLAIN_MATH_SENTENCE else null,
        ).takeIf { it.isNotEmpty() }?.joinToString(" ")

    /**
     * Asks for formulas as plain text rather than LaTeX.
     */
    const val PLAIN_MATH_SENTENCE =
        "Write every formula, symbol and variable name as plain text, character for character as " +
            "in the source. Never use LaTeX: no \$, no backslash commands."
}
