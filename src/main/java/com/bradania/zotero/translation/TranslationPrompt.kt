/*
 * Builds the system prompts for paragraph translation and for glossary making, as pure string
 * functions with no shared state. instructions resolves the target's English name and its register
 * sentence, then hands them to instructionsText. That function lays out a fixed base text, then
 * the placeholder rule, the register sentence, the glossary block and the addendum, in that order.
 * glossaryInstructions builds a separate term-list prompt and adds only the variety sentence that
 * varietyInstruction allows.
 */
package com.bradania.zotero.translation

object TranslationPrompt {
    /** Tells the model how to carry formula placeholders. */
    const val MASKED_INSTRUCTION =
        "Placeholders like ⟦1⟧ stand for formulas: copy each placeholder exactly once, unchanged, " +
            "at the place in your translation where that formula belongs; never drop, alter or " +
            "invent placeholders."

    /** The European Portuguese variety instruction. */
    const val EUROPEAN_PORTUGUESE_INSTRUCTION =
        "Write in European Portuguese as used in Portugal, never Brazilian Portuguese: its spelling " +
            "(género, fenómeno, económico — not gênero, fenômeno, econômico), its vocabulary " +
            "(utilizador, ficheiro, registo, facto, secção, contacto, equipa, treino, aprendizagem, " +
            "gestão, planeamento, modelação, base de dados), 'estar a + infinitivo' rather than " +
            "'estar + gerúndio', and the article before a possessive (o nosso método)."

    /** The translation system prompt. */
    fun instructions(
        target: TranslationTargetLanguage,
        glossary: String? = null,
        masked: Boolean = false,
        addendum: String? = null,
    ): String = instructionsText(target.english, registerInstruction(target.register), glossary, masked, addendum)

    /** The per-language register or variety instruction, if any. */
    fun registerInstruction(register: TranslationTargetLanguage.Register?): String? = when (register) {
        TranslationTargetLanguage.Register.JA -> "Write in the plain academic register (である調), never です・ます."
        TranslationTargetLanguage.Register.KO -> "Write in the plain academic register (하다체, sentences ending in -다), never 합니다 or 해요."
        TranslationTargetLanguage.Register.PT_PT ->
            "Write in European Portuguese as used in Portugal, never Brazilian Portuguese: its spelling " +
                "(género, fenómeno, económico — not gênero, fenômeno, econômico), its vocabulary " +
                "(utilizador, ficheiro, registo, facto, secção, contacto, equipa, treino, aprendizagem, " +
                "gestão, planeamento, modelação, base de dados), 'estar a + infinitivo' rather than " +
                "'estar + gerúndio', and the article before a possessive (o nosso método)."
        // A null register adds no sentence. Because this when is used as a value, any new Register
        // constant needs its own branch here before the code compiles.
        null -> null
    }

    /** The glossary system prompt, with the language variety's instruction when there is one. */
    fun glossaryInstructions(target: TranslationTargetLanguage): String {
        val english = target.english
        // The glossary prompt asks for lines in the form "term = translation" and nothing else.
        val base = "You prepare a glossary for translating an academic paper from English to $english. " +
            "From the title, headings and opening paragraphs the user gives, list the 10 to 20 most " +
            "important technical terms with the standard $english translation used in $english journals. " +
            "One term per line in the form: term = translation. Output only the list."
        // Only PT_PT adds a sentence to the glossary prompt; for JA or KO, varietyInstruction
        // returns null and the base text is used alone.
        return varietyInstruction(target.register)?.let { "$base $it" } ?: base
    }

    /** The variety instruction a bare language name needs; only European Portuguese has one. */
    fun varietyInstruction(register: TranslationTargetLanguage.Register?): String? =
        if (register == TranslationTargetLanguage.Register.PT_PT) registerInstruction(register) else null

    private fun instructionsText(
        targetLanguage: String,
        register: String?,
        glossary: String?,
        masked: Boolean,
        addendum: String?,
    ): String = buildString {
        append("You are a professional translator of academic papers from English to $targetLanguage. ")
        append("Translate the user's paragraph into natural, precise $targetLanguage as it would appear ")
        append("in a $targetLanguage journal. Keep bracketed citation markers, numbers, variable names, ")
        append("equations and proper nouns exactly as they appear in the source; never add markers that ")
        append("are not in the source. Words like 'above' and 'below' refer to position in the ")
        append("document, not the page. ")
        // The base text ends without a trailing space, so every optional sentence below starts
        // with its own space.
        append("Output only the translation, nothing else.")
        // The placeholder rule comes before the register sentence whenever both are present.
        if (masked) append(" ").append(MASKED_INSTRUCTION)
        if (register != null) append(" ").append(register)
        // A glossary that is null or empty adds nothing. Otherwise it follows a blank line and a
        // fixed heading, and is copied unchanged.
        if (!glossary.isNullOrEmpty()) {
            append("\n\nUse these term translations consistently:\n")
            append(glossary)
        }
        // The addendum is always the last text, after a blank line, so it follows the glossary
        // whenever both are present.
        if (!addendum.isNullOrEmpty()) {
            append("\n\n").append(addendum)
        }
    }
}
