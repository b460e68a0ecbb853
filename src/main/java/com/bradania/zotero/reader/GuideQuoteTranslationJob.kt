/*
 * Translates one quoted passage for the reading guide and reports exactly one outcome per run
 * through the done callback.
 */
package com.bradania.zotero.reader

import android.content.Context
import com.bradania.zotero.reading.guide.ReadingGuideSession
import com.bradania.zotero.translation.TranslationTargetLanguage

internal class GuideQuoteTranslationJob(
    private val done: (ReadingGuideSession.QuoteTranslator.Outcome) -> Unit,
    private val app: Context,
    private val quote: String,
    private val language: TranslationTargetLanguage,
) {
    suspend fun run() {
        // Any thrown error, a null result or text that is empty after trimming ends in Failed; for
        // example, "  " trims to "" and reports Failed.
        runCatching { translateSelectionText(app, quote, language, { false }, { _: String -> }) }
            .getOrNull()?.text?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { done(ReadingGuideSession.QuoteTranslator.Outcome.Translated(it)) }
            ?: done(ReadingGuideSession.QuoteTranslator.Outcome.Failed)
    }
}
