package com.bradania.zotero.translation

import java.io.File

/**
 * The seam between the session and the thing that turns a unit into text.
 */
interface ReadingTranslationEngine : AutoCloseable {

    /**
     * @property stoppedBy The wire name of what stopped the run, or null.
     */
    data class Answer(val text: String, val stoppedBy: String? = null)

    /**
     * Translates one unit into [target], using [glossary] when there is one.
     */
    fun translateUnit(
        unit: ReadingTranslationUnit,
        target: TranslationTargetLanguage,
        glossary: String?,
    ): Answer

    fun glossary(overview: String, target: TranslationTargetLanguage): String

    companion object {
        /**
         * An engine backed by the [LlamaTranslator] opened from [file].
         */
        fun local(file: File): ReadingTranslationEngine {
            val path = file.path
            // The model is opened once, when the engine is made, and every call shares this lease.
            val lease = LlamaTranslator.open(path)
            return object : ReadingTranslationEngine {
                override fun translateUnit(
                    unit: ReadingTranslationUnit,
                    target: TranslationTargetLanguage,
                    glossary: String?,
                ): Answer {
                    // The lease must also be a TranslationUnitRun.Engine or this cast throws; each
                    // unit gets a fresh run.
                    val answer = TranslationUnitRun(lease as TranslationUnitRun.Engine)
                        .run(TranslationUnitRun.Request.of(unit, target, glossary))
                    return Answer(answer.text, answer.stoppedBy?.wire)
                }

                override fun glossary(overview: String, target: TranslationTargetLanguage): String =
                    lease.glossary(overview, target)

                // Closing the engine closes the shared lease.
                override fun close() = lease.close()
            }
        }
    }
}
