package com.bradania.zotero.ai

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.translation.SystemTranslation
import com.bradania.zotero.translation.TranslationOffload
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.translation.TranslationTargetLanguage
import com.bradania.zotero.translation.TranslationUnitRun
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A translation of the card's sentences listed UNDER each of them, tap-toggled,
 * LIVE PER SENTENCE: each translation appears the moment it lands, while the
 * remaining sentences are still queued.
 *
 * The translation is cached per language ↔ card in
 * [PaperCardTranslation.cache], so switching languages and back replays
 * instantly.
 *
 * **Paywalled once per card.** A fresh translation takes the `gate()`
 * branch; a cached replay and the dismiss (which only lowers `shown`) skip
 * it entirely. The gate runs only when work is actually about to start.
 *
 * Busy state is surfaced as [busy]. Holds its own state (shown,
 * translations, busy, failure).
 */
class CardTranslation(
    /**
     * Runs one sentence through the on-device model; used when no own key,
     * PC offload or system translator takes the work.
     */
    private val local: suspend (TranslationUnitRun.Request) -> TranslationUnitRun.Result,
    /**
     * Whether this translation is paid-for, asked when work is about to
     * start. The production default is the real [Paywall] gate.
     */
    private val gate: () -> Boolean =
        { Paywall.requirePaidSurface(Analytics.PaywallGate.TRANSLATION, prompt = false) },
) {
    /** Production entry: sentences go to [LocalModel.translateUnit]. */
    constructor(app: Context) : this({ req -> LocalModel.translateUnit(app, req) })

    /** Whether the translation is currently revealed beneath the card. */
    var shown by mutableStateOf(false)
        private set

    /** Sentence → translation, filled in LIVE as each one lands. Empty + shown = revealed, still waiting. */
    var translations by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** True while the card is still being translated. */
    var busy by mutableStateOf(false)
        private set

    /** The last translation run failed. */
    var failed by mutableStateOf(false)
        private set

    /** The reason behind [failed], mapped from the failure's exception. */
    var providerFailure by mutableStateOf<OwnKeyMessage?>(null)
        private set

    /** The translation of [sentence] while shown, or null while hidden or still queued. */
    fun shownText(sentence: String): String? = if (shown) translations[sentence] else null

    /**
     * Toggle the reveal. Turning it on translates every sentence — unless the
     * language already has a cached translation of THIS card, in which case the
     * reveal is instant and skips the gate. A reveal the gate refuses stays
     * hidden, and one asked for while already busy starts nothing new. Turning
     * it off is instant; the filled cache entry survives, so re-opening the
     * same language is instant too.
     */
    fun show(on: Boolean, scope: CoroutineScope, card: PaperCardSidecar.SidecarCard,
             language: TranslationTargetLanguage) {
        // Hiding only lowers shown. A run in progress keeps going and still fills the cache.
        if (!on) {
            shown = false
            return
        }
        val key = PaperCardTranslation.cacheKey(card, language)
        // A cached replay skips the gate, the busy check and any work.
        PaperCardTranslation.cache[key]?.let {
            translations = it
            shown = true
            return
        }
        // A refused gate returns before any state changes, so the translation stays hidden.
        if (!gate()) return
        shown = true
        // A reveal during a run shows the partial map without starting a second run. The gate has
        // already been asked by this point.
        if (busy) return
        busy = true
        failed = false
        providerFailure = null
        scope.launch {
            // Keeps the sentence order. A repeated sentence overwrites its earlier entry, so the
            // map can hold fewer entries than there are sentences.
            val made = linkedMapOf<String, String>()
            try {
                val engine = withContext(Dispatchers.IO) {
                    translate(PaperCardTranslation.sentences(card.card),
                              PaperCardTranslation.sourceLanguage(card.card), language) { sentence, line ->
                        made[sentence] = line
                        // A fresh copy is assigned each time so the state holds a new map per
                        // landed sentence instead of the map that keeps being mutated.
                        translations = made.toMap()
                    }
                }
                // The cache is written only after every sentence succeeds. A failed or cancelled
                // run leaves no entry, so the next reveal goes through the gate and translates
                // again. A card with no sentences caches an empty map.
                PaperCardTranslation.cache[key] = made.toMap()
                // An empty card reports no run to analytics.
                if (made.isNotEmpty()) Analytics.translationRan(Analytics.TranslationSurface.CARD, engine)
            } catch (cancelled: CancellationException) {
                // Coroutine cancellation must escape rather than be caught below, so a cancelled
                // scope ends quietly instead of being recorded as a failed run.
                throw cancelled
            } catch (e: Exception) {
                // Only the exception's class name is logged, so no sentence text reaches the log.
                DiagnosticLog.record("ai-cards", "card translation failed: ${e.javaClass.simpleName}")
                failed = true
                providerFailure = OwnKeyMessage.behind(e)
            } finally {
                busy = false
            }
        }
    }

    /**
     * Translate every sentence into [language], reporting each through [each]
     * the moment it lands. The engine is picked in this order:
     *
     *  - an own key, when the work is model work and the live engine is own-key;
     *  - the PC offload, when it is usable and the work is model work;
     *  - [SystemTranslation], when [TranslationTarget.route] says SYSTEM;
     *  - otherwise the on-device model.
     *
     * The system session and the local model are held for the whole card and
     * released on every exit. Any error propagates; an empty translation is an
     * error. Returns the engine that actually ran.
     */
    private suspend fun translate(sentences: List<String>, source: String, language: TranslationTargetLanguage,
                                  each: (String, String) -> Unit): Analytics.TranslationEngine {
        val route = TranslationTarget.route(language, source)
        val modelWork = route == TranslationTarget.Route.ON_DEVICE || TranslationTarget.takesModelWork(language, source)
        val ownKey = modelWork && OwnKey.live?.activeEngine() == AIEngine.OWN_KEY
        val pc = TranslationOffload.provider?.takeIf {
            modelWork && !ownKey && it.isUsable()
        }
        // Nothing here translates the pair: refuse rather than reveal nothing.
        if (route == TranslationTarget.Route.UNAVAILABLE && pc == null) {
            // This is thrown before anything is acquired, so there is nothing to release.
            throw java.io.IOException("nothing here translates $source into ${language.code}")
        }
        val system = if (
            route == TranslationTarget.Route.SYSTEM && !ownKey && pc == null
        ) {
            SystemTranslation.provider
                ?: throw java.io.IOException("no system translator")
        } else {
            null
        }
        // Exactly one engine is picked. The per-sentence dispatch and the returned engine test the
        // same flags in the same order.
        val onDevice = !ownKey && pc == null && system == null
        // Acquired before the try, so release is paired only with a completed acquire.
        if (onDevice) LocalModel.acquire()
        system?.acquire(source, language.code)
        try {
            for (sentence in sentences) {
                val line = when {
                    ownKey -> OwnKey.translation.translateText(sentence, language.english, null)
                    pc != null -> pc.translate(sentence, language.english, null)
                    system != null -> system.translate(
                        listOf(sentence),
                        source = source,
                        target = language.code,
                    ).single()
                    else -> local(
                        TranslationUnitRun.Request(sentence, target = language),
                    ).takeIf { it.isTranslation }?.text ?: throw java.io.IOException("not translated")
                }.trim()
                // A reveal fills EVERY sentence or refuses.
                if (line.isEmpty()) throw java.io.IOException("no translation")
                each(sentence, line)
            }
        } finally {
            if (onDevice) LocalModel.release()
            system?.release(source, language.code)
        }
        return when {
            ownKey -> Analytics.TranslationEngine.OWN_KEY
            pc != null -> Analytics.TranslationEngine.PC
            system != null -> Analytics.TranslationEngine.SYSTEM
            else -> Analytics.TranslationEngine.THIS_DEVICE
        }
    }
}
