/*
 * Stands in for com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions (ML Kit's Chinese text
 * recognition, not served by the registry; the Latin one is the real package). Options only: the
 * recognizer that ML Kit builds from them has no Chinese model here, so recognition fails and the OCR
 * layer reports the page as not read, as it handles any recognizer failure.
 */
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.util.concurrent.Executor

/** Options for Chinese recognition, run on the given executor. */
class ChineseTextRecognizerOptions private constructor(private val executor: Executor?) :
    TextRecognizerOptionsInterface {

    override fun getExecutor(): Executor? = executor

    override fun getLoggingLanguageOption(): Int = TextRecognizerOptionsInterface.LATIN_AND_CHINESE

    override fun getLoggingEventId(): Int = 0

    override fun getConfigLabel(): String = "chinese"

    override fun getLanguageHint(): String = "chinese"

    override fun getLoggingLibraryName(): String = "chinese"

    override fun getLoggingLibraryNameForOptionalModule(): String = "chinese"

    override fun getModuleId(): String = "chinese"

    override fun getIsThickClient(): Boolean = false

    /** Builds the options. */
    class Builder {
        private var executor: Executor? = null

        fun setExecutor(executor: Executor): Builder = apply { this.executor = executor }

        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions(executor)
    }
}
