package com.bradania.zotero.reader

import android.content.Context
import com.bradania.zotero.reading.ReadingTranslationGate
import com.bradania.zotero.translation.SelectionTranslationState
import com.bradania.zotero.translation.TranslatedSelection
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.translation.TranslationTargetLanguage
import kotlinx.coroutines.CoroutineScope
import java.io.IOException

/**
 * The selection-translation state bound to this app's reader gate.
 */
class SelectionTranslation(
    scope: CoroutineScope,
    translate: suspend (
        text: String,
        language: TranslationTargetLanguage,
        stillVisible: () -> Boolean,
        onChunk: (String) -> Unit,
    ) -> TranslatedSelection,
    gate: (OpenPaper) -> ReadingTranslationGate.Toggle,
    ready: () -> Boolean,
    language: () -> TranslationTargetLanguage? = { TranslationTarget.translating },
) : SelectionTranslationState<OpenPaper>(
    scope = scope,
    translate = translate,
    gate = { gate(it).selectionAnswer },
    ready = ready,
    language = language,
) {
    // With a null context, the gate is always OFF and ready is always false, so translate should
    // not be reached; if it is, it throws IOException at call time rather than during
    // construction.
    constructor(app: Context?, scope: CoroutineScope) : this(
        scope = scope,
        translate = { text, language, stillVisible, onChunk ->
            // Without a context the request fails instead of the constructor.
            translateSelectionText(
                app ?: throw IOException("no context"), text, language, stillVisible, onChunk,
            )
        },
        gate = { paper ->
            if (app == null) ReadingTranslationGate.Toggle.OFF else ReadingTranslationGate.ask(app, paper)
        },
        ready = { app != null && ReadingTranslationGate.missing(app) == null },
    )
}
