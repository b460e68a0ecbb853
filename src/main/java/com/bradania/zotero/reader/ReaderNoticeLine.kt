package com.bradania.zotero.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The reader's one status line: a notice shows for [millis] unless it is lasting, and a newer
 * notice replaces it. The language-data prompt stays until it is withdrawn or replaced.
 */
class ReaderNoticeLine(private val scope: CoroutineScope, private val millis: Long) {
    /** The languages a language-data prompt offers to download. */
    data class LanguageData(val source: String, val target: String)

    /** The line's text; empty when nothing shows. */
    var text by mutableStateOf("")
        private set

    /** The prompt's languages while the line shows it, else null. */
    var languageData by mutableStateOf<LanguageData?>(null)
        private set

    private var clearJob: Job? = null

    /** Shows [text]; a notice that is not [lasting] clears itself after [millis]. */
    fun show(text: String, lasting: Boolean = false) {
        clearJob?.cancel()
        this.text = text
        languageData = null
        if (!lasting) {
            clearJob = scope.launch {
                delay(millis)
                this@ReaderNoticeLine.text = ""
            }
        }
    }

    /** Shows the language-data prompt for [source] to [target]; it lasts until withdrawn. */
    fun showLanguageData(text: String, source: String, target: String) {
        show(text, lasting = true)
        languageData = LanguageData(source, target)
    }

    /** Clears the line if it still shows the language-data prompt. */
    fun withdrawLanguageData() {
        if (languageData == null) return
        languageData = null
        text = ""
    }
}
