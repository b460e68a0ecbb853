package com.bradania.zotero.translation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.ai.OwnKeyMessage
import com.bradania.zotero.observability.Analytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drives the translate-selection follow-up. A selection arrives as extracted
 * text; [gate] decides whether to start, wait for setup, or do nothing, and a
 * Setup-needed answer is remembered until setup closes (then translation runs
 * automatically when [ready] allows it).
 *
 * Generic over the paper type so a selection is resolved against its own paper.
 */
open class SelectionTranslationState<Paper>(
    private val scope: CoroutineScope,
    private val translate: suspend (
        text: String,
        target: TranslationTargetLanguage,
        alive: () -> Boolean,
        onPartial: (String) -> Unit,
    ) -> TranslatedSelection,
    private val gate: (Paper) -> Answer,
    private val ready: () -> Boolean,
    private val language: () -> TranslationTargetLanguage? = { TranslationTarget.translating },
) {
    enum class Answer { START, SETUP, NOTHING }

    var source by mutableStateOf<String?>(null)
        private set
    var text by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set
    var providerFailure by mutableStateOf<OwnKeyMessage?>(null)
        private set

    // A Setup-needed ask survives the sheet answer; it starts when setup closes.
    var setupWanted by mutableStateOf<String?>(null)
        private set

    // Stays true while busy or failed, since only hide() clears source.
    val shown: Boolean get() = source != null

    private var cancelled: AtomicBoolean? = null
    private var job: Job? = null

    /**
     * Ask what to do with [raw] text selected in [paper]. Translates immediately when
     * the gate answers Start, parks behind setup when it answers Setup, and does
     * nothing for empty text or a Nothing answer. Returns whether translation
     * started or was parked behind setup.
     */
    fun ask(paper: Paper, raw: String): Boolean {
        // Empty text after extraction never consults the gate and returns false.
        val source = TranslationSelectionText.sourceText(raw)
        if (source.isEmpty()) return false

        return when (gate(paper)) {
            Answer.START -> start(source)
            Answer.SETUP -> {
                // Overwrites any earlier parked text; only the latest ask survives until
                // setupClosed.
                setupWanted = source
                true
            }
            Answer.NOTHING -> false
        }
    }

    /**
     * Called when the setup sheet closes. Drops the parked ask and, if one was
     * parked and [ready] now answers true, runs it.
     */
    fun setupClosed() {
        // The parked ask is cleared before checking ready(), so closing setup while still not
        // ready drops it for good.
        val wanted = setupWanted ?: return
        setupWanted = null
        if (ready()) start(wanted)
    }

    private fun start(source: String): Boolean {
        // With no target language nothing changes, and any translation already shown stays on
        // screen.
        val target = language() ?: return false
        // Flags the previous run through its own AtomicBoolean, so its late partials, result or
        // failure are dropped.
        hide()
        // A fresh flag per run; hide() sets it, and every state write below checks it first so a
        // superseded run never touches a newer one.
        val alive = AtomicBoolean(false)
        cancelled = alive
        this.source = source
        busy = true
        job = scope.launch {
            try {
                val result = translate(source, target, { alive.get() }, { partial ->
                    if (!alive.get() && partial.isNotEmpty()) text = partial
                })
                if (alive.get()) return@launch
                // Replace the partial stream with the final text, and count
                // telemetry only once the translation finished.
                text = result.text
                Analytics.translationRan(Analytics.TranslationSurface.SELECTION, result.engine)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates and is not reported as a provider
                // failure.
                throw e
            } catch (e: Exception) {
                if (alive.get()) return@launch
                providerFailure = OwnKeyMessage.behind(e)
                failed = true
            } finally {
                // Once hidden, busy is left to hide() or to the newer run that may already have
                // set it.
                if (!alive.get()) busy = false
            }
        }
        return true
    }

    fun hide() {
        cancelled?.set(true)
        cancelled = null
        job?.cancel()
        job = null
        source = null
        text = null
        busy = false
        failed = false
        providerFailure = null
    }

}
