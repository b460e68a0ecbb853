/*
 * Stands in for com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions (ML Kit's Japanese text
 * recognition, not served by the registry; the Latin one is the real package). Options only: the
 * recognizer that ML Kit builds from them has no Japanese model here, so recognition fails and the OCR
 * layer reports the page as not read, as it handles any recognizer failure.
 */
package com.google.mlkit.vision.text.japanese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.util.concurrent.Executor

/** Options for Japanese recognition, run on the given executor. */
class JapaneseTextRecognizerOptions private constructor(private val executor: Executor?) :
    TextRecognizerOptionsInterface {

    override fun getExecutor(): Executor? = executor

    override fun getLoggingLanguageOption(): Int = TextRecognizerOptionsInterface.LATIN_AND_JAPANESE

    override fun getLoggingEventId(): Int = 0

    override fun getConfigLabel(): String = "japanese"

    override fun getLanguageHint(): String = "japanese"

    override fun getLoggingLibraryName(): String = "japanese"

    override fun getLoggingLibraryNameForOptionalModule(): String = "japanese"

    override fun getModuleId(): String = "japanese"

    override fun getIsThickClient(): Boolean = false

    /** Builds the options. */
    class Builder {
        private var executor: Executor? = null

        fun setExecutor(executor: Executor): Builder = apply { this.executor = executor }

        fun build(): JapaneseTextRecognizerOptions = JapaneseTextRecognizerOptions(executor)
    }
}
