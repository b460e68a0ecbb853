/*
 * Translates a paper's units one by one in the background and keeps the results stored per part.
 * `pump` launches at most one pass at a time. The pass picks the next unsettled unit, visible
 * units first, and tries the offload provider, then the system translator or an on-device engine.
 * It lands each outcome in the shared ReadingTranslationState. A Lease gives each pass one engine,
 * reusing a single idle engine kept between passes. `close` raises a generation counter under
 * `engineLock`, so whatever a pass returns after that is dropped. `bind` loads stored translations
 * for a part, and `queueSave`/`flushSave` write them back, with system-made texts under a separate
 * key.
 */
package com.bradania.zotero.translation

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.util.nowIso
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * The file provider is read again at each `pump`, so a model that appears later is used by the
 * next pass; `openEngine` turns that file into an engine only when a lease finds no idle one.
 */
class ReadingTranslationSession(
    private val state: ReadingTranslationState,
    private val scope: CoroutineScope,
    private val modelFile: () -> File?,
    target: TranslationTargetLanguage = TranslationTarget.current,
    private val openEngine: (File) -> ReadingTranslationEngine =
        LocalEngineFactory(ReadingTranslationEngine),
    private val store: ParagraphTranslationStore? = null,
    private val onLanded: ((Analytics.TranslationEngine) -> Unit)? = null,
    private val systemTranslator: SystemTranslationProvider? = SystemTranslation.provider,
) {
    /**
     * Changed only by `retarget`, which closes the session and clears every binding first, so
     * stored texts are never mixed across target languages.
     */
    var target: TranslationTargetLanguage = target
        private set

    /**
     * Decides the source language, the route, whether work is shared and whether a hold applies;
     * `pump` and the pass both ask it fresh each time.
     */
    private val paperLanguage = ReadingTranslationSource(state, systemTranslator)

    private var job: Job? = null
    /**
     * Raised only by `close`, under `engineLock`; a lease records the value at `pump` time, and
     * any result or engine returned under a different value is discarded.
     */
    private var generation = 0
    /**
     * At most one engine survives between passes; a lease takes it under `engineLock`, and
     * `end(keep = true)` puts one back only if the slot is empty and the generation still matches.
     */
    private var idleEngine: ReadingTranslationEngine? = null

    /**
     * Guards `generation`, `idleEngine`, the landing of unit results and the acceptance of a built
     * glossary, so a `close` is seen either wholly before or wholly after each of these steps.
     */
    private val engineLock = Any()

    /** Cancelled passes that may still hold an engine; the next lease waits for them. */
    private var draining: List<kotlinx.coroutines.Job> = emptyList()

    /** The store key the current part is saved under, and what was last
     *  loaded from or saved to it. */
    var binding: ParagraphTranslationStore.Key? = null
        private set
    /**
     * `restoreFromCache` rewrites this after dropping texts made for other masks, and `flushSave`
     * replaces it with what it saves, so it mirrors the store between loads.
     */
    private var cached: ParagraphTranslationStore.Contents =
        ParagraphTranslationStore.Contents.EMPTY

    /** The document the glossary was made for. */
    private var glossaryFor: String? = null
    /**
     * Set by the glossary step, by `adoptSharedGlossary` or from stored contents in
     * `restoreFromCache`, and cleared by `close`; it is sent with every unit to the provider or
     * engine.
     */
    private var glossary: String? = null

    /**
     * Volatile because the pass reads it on an IO thread between units while the reader sets it
     * elsewhere; setting it ends the pass after the current unit.
     */
    @Volatile var paused = false

    /** The unit indices on screen; they are translated first. */
    var visible: IntRange = IntRange.EMPTY

    /** Whether the pass goes on past the visible units through the rest
     *  of the document. */
    var prefetchOpenDocument = true

    /** The document the current binding was made for. */
    private var bindingDocument: String? = null

    /** Registered with [DocumentRebinder] for [bindingDocument], so a late share is applied. */
    private val rebind: () -> Unit = { restoreFromCache() }

    /** Hands one engine to a pass: it waits for earlier passes to finish,
     *  takes the idle engine if there is one, and opens the file otherwise. */
    internal inner class Lease(
        val file: File?,
        private val earlier: List<kotlinx.coroutines.Job>,
        val generation: Int,
    ) {
        /**
         * Cached so repeated calls within one pass return the same engine without opening another.
         */
        private var engine: ReadingTranslationEngine? = null
        /**
         * Set after the first join, so earlier passes are awaited once per lease even though
         * `engine()` may be called for every unit.
         */
        private var waited = false

        /**
         * Returns the cached engine if one is held. Otherwise it joins every earlier pass once,
         * then takes the idle engine or opens the model file. It returns null only when there is
         * neither an idle engine nor a file.
         */
        suspend fun engine(): ReadingTranslationEngine? {
            engine?.let { return it }
            if (!waited) {
                // Cancelled passes may still be inside an engine call; joining them first keeps
                // two passes from using the same engine or opening a second one alongside it.
                for (job in earlier) job.join()
                waited = true
            }
            val engine = synchronized(this@ReadingTranslationSession.engineLock) {

                idleEngine.also { idleEngine = null }
            } ?: file?.let { openEngine(it) }
            this.engine = engine

            return engine
        }

        /**
         * Returns the engine: it is kept as the idle one only if `keep` is set, the session has
         * not been closed since the lease was made and no other engine is idle; in every other
         * case it is closed.
         */
        fun end(keep: Boolean) {
            val engine = engine ?: return
            this.engine = null

            if (keep) {
                val kept = synchronized(this@ReadingTranslationSession.engineLock) {
                    if (generation == this@ReadingTranslationSession.generation && idleEngine == null) {
                        idleEngine = engine

                        true
                    } else {
                        false
                    }
                }

                if (kept) return
            }

            // Reached when the engine is not kept, for example when `close` ran in between and
            // raised the generation.
            engine.close()
        }
    }

    fun sourceLanguage(): String = paperLanguage.language()

    fun route(): TranslationTarget.Route = paperLanguage.route(target)

    /** See [ReadingTranslationSource.sharesWork]. */
    val sharesWork: Boolean get() = paperLanguage.sharesWork(target)

    /** Why a pass may not start for this paper, or null when it may. */
    fun sourceHold(): SourceHold? = paperLanguage.hold(target)

    /** A paper waiting for the reader's approval before it goes to their
     *  own key, with the estimated spend; null otherwise. */
    var ownKeyApproval: OwnKeyApproval? by mutableStateOf(null)
        private set

    data class OwnKeyApproval(
        val paper: String,
        val providerName: String,
        /** The estimated tokens for the units not yet settled. */
        val tokens: Int,
    )

    // ———————————————————————————————————————————————————————————————————
    // The pass
    // ———————————————————————————————————————————————————————————————————

    /**
     * Starts a pass when translation is on and not paused, and no pass
     * is running already.
     */
    fun pump(documentKey: String, overview: String) {
        if (!state.enabled || paused) return
        /**
         * Only one pass runs at a time; a call during a pass does nothing, and the running pass
         * picks up newly visible units itself.
         */
        if (job?.isActive == true) return

        if (sourceHold() != null) return

        val fileAtStart = modelFile()
        val route = route()

        // Nothing to run with on this route: no pass.
        when (route) {
            // On-device work needs either a model file or a usable offload provider; with neither,
            // starting would only produce failures.
            TranslationTarget.Route.ON_DEVICE -> if (fileAtStart == null && TranslationOffload.current?.isUsable() != true) return
            TranslationTarget.Route.SYSTEM -> if (systemTranslator == null) return
            // An unavailable route can still be served by the offload provider, but only when the
            // language pair takes model work at all.
            TranslationTarget.Route.UNAVAILABLE -> if (!(
                    TranslationTarget.takesModelWork(target, sourceLanguage()) &&
                        TranslationOffload.current?.isUsable() == true
                    )
            ) return
        }

        /**
         * Finished passes are dropped, so the lease joins only the cancelled passes that are still
         * running.
         */
        draining = draining.filter { !it.isCompleted }
        /**
         * Read under the lock so the lease gets a value consistent with any `close` running at the
         * same time.
         */
        val generation = synchronized(engineLock) { this.generation }
        val lease = Lease(fileAtStart, draining, generation)

        job = scope.launch(Dispatchers.IO) {
            pump(lease, this@ReadingTranslationSession, documentKey, overview)
        }
    }

    /** Waits for the current pass to finish. */
    suspend fun join() {
        job?.join()
    }

    /**
     * Runs one pass. It checks own-key approval, builds the glossary once per document, then
     * repeatedly picks the next unit, translates it and lands the outcome under `engineLock`. The
     * loop ends when no unit is wanted, the reader pauses, approval is needed, three failures come
     * in a row or the session closes.
     */
    internal suspend fun pass(lease: Lease, documentKey: String, overview: String) {
        // A local copy, compared by identity with `state.units` on each turn, so a new unit list
        // swapped in by the state is noticed.
        var units = state.units
        if (units.isEmpty()) {
            Log.i(TAG, "no units to translate")

            return
        }

        val file = lease.file
        val context = currentCoroutineContext()

        val route = route()
        // Only the on-device route opens the leased engine.
        val localEngine: suspend () -> ReadingTranslationEngine? =
            if (route != TranslationTarget.Route.ON_DEVICE) {
                { null }
            } else {
                { lease.engine() }
            }
        val source = sourceLanguage()
        val modelWork = (
            route == TranslationTarget.Route.ON_DEVICE ||
                TranslationTarget.takesModelWork(target, source)
            )
        // The host is marked unreachable only when a model here can take over.
        val restsHostWhenDown = file != null && route == TranslationTarget.Route.ON_DEVICE

        // Checked before the glossary step, because that step may call the same own-key provider;
        // nothing goes to the reader's key until they approve.
        if (modelWork && heldForOwnKeyApproval(documentKey, units)) return
        // The glossary comes before the units it is meant for.
        if (modelWork && this.glossaryFor != documentKey) {
            // A false result means the session closed while the glossary was being made, so the
            // pass stops without translating.
            if (!glossaryStep(lease, context, documentKey, overview, localEngine, restsHostWhenDown)) return
        }

        Log.i(TAG, "units=${units.size} visible=$visible")

        var translated = 0
        var consecutiveFailures = 0

        while (true) {
            // Throws if the pass was cancelled, for example by `close`, so no new unit is started
            // after that point.
            context.ensureActive()

            if (paused) {
                Log.i(TAG, "pass held: the reader paused translation")

                break
            }

            // The paper can grow while the pass runs.
            if (state.units !== units) {
                units = state.units

                Log.i(TAG, "units=${units.size} (the paper grew while the pass ran)")
            }

            // Null when every wanted unit is settled, which is the normal end of a pass.
            val next = nextUnit(units) ?: break

            // Asked again for each unit, because the current offload provider is read fresh and
            // may have changed since the pass started.
            if (modelWork && heldForOwnKeyApproval(documentKey, units)) break

            val unit = units[next]
            state.begin(unit)

            val outcome = translateUnit(unit, localEngine, restsHostWhenDown, route, source, modelWork)
            // Landing happens under the lock and only if the pass is still active and its
            // generation is current, so a unit that returns after `close` or `retarget` never
            // writes into the cleared state.
            val landed = synchronized(engineLock) {
                if (!context.isActive || lease.generation != generation) {
                    false
                } else {
                    when (outcome) {
                        is Outcome.Text -> state.put(
                            unit,
                            outcome.text,
                            outcome.stoppedBy,
                            outcome.origin,
                            outcome.systemMade,
                        )

                        is Outcome.Failed -> state.failed(unit)

                        // The refusal is tagged with the digest of the current glossary, so
                        // `glossaryChanged` can reopen it once a different glossary is in use.
                        Outcome.Refused -> state.failed(unit, true, promptContext())
                    }

                    true
                }
            }

            if (!landed) {
                // The session was closed while the unit was out.
                state.abandon(unit)
                Log.i(TAG, "unit ${unit.id} came back after the session was closed; dropped")

                return
            }

            if (outcome is Outcome.Text) onLanded?.invoke(outcome.engine)

            when (outcome) {
                is Outcome.Text -> consecutiveFailures = 0

                is Outcome.Failed -> {
                    Log.w(TAG, "unit ${unit.id} failed: ${outcome.reason}")

                    // Example: units that fail, fail, fail give counts 1, 2, 3, and the third
                    // failure stops the pass; fail, text, fail stays at 1.
                    consecutiveFailures += 1
                }

                Outcome.Refused -> {
                    Log.w(TAG, "unit ${unit.id}: the model's answer is no translation")

                    // A refusal is about the unit, not about the engine being down.
                    consecutiveFailures = 0
                }
            }

            // Debounced: saves come at most every two seconds while units keep landing, rather
            // than one write per unit.
            queueSave()

            if (consecutiveFailures >= ROAD_FAILURES_TO_STOP) {
                Log.w(
                    TAG,
                    "pass stopped: $consecutiveFailures units in a row could not be translated",
                )

                break
            }

            // Counts every landed unit, whether text, failure or refusal, except the one that
            // stops the pass.
            translated += 1

            if (translated % 10 == 0) Log.i(TAG, "translated $translated of ${units.size}")
        }

        Log.i(TAG, "pass done: $translated translated")
    }

    private sealed interface Outcome {
        data class Text(
            val text: String, val stoppedBy: String?,
            val origin: TranslationShareAdoption.Origin?,
            val engine: Analytics.TranslationEngine,
        ) : Outcome {
            /**
             * System-made texts are told apart so `flushSave` can store them under the separate
             * system key.
             */
            val systemMade get() = engine == Analytics.TranslationEngine.SYSTEM
        }
        data class Failed(val reason: String) : Outcome

        /** The answer was no translation of the unit. */
        data object Refused : Outcome
    }

    /** An empty answer, or one the checks reject for the unit's text. */
    private fun isNoTranslation(unit: ReadingTranslationUnit, text: String): Boolean =
        text.isEmpty() || TranslationChecks.rejection(unit.text, text) != null

    /**
     * An index past the end of the list counts as not wanted, so orderings longer than the current
     * list are skipped safely.
     */
    private fun nextUnitWanted(units: List<ReadingTranslationUnit>, count: Int): Boolean {
        val unit = units.getOrNull(count) ?: return false

        return !state.isSettled(unit)
    }

    private fun nextUnit(units: List<ReadingTranslationUnit>): Int? {
        // Visible units come first; the first unsettled one in that order is returned at once.
        TranslationPrefetch.visibleFirst(units.size, visible).firstOrNull { count -> nextUnitWanted(units, count) }?.let { return it }

        // Past the visible units only when the whole document is wanted.
        if (!prefetchOpenDocument) return null

        return TranslationPrefetch
            .order(units.size, visible.lastOrNull())
            .firstOrNull { count -> nextUnitWanted(units, count) }
    }

    /**
     * Builds the glossary from the start of the overview, using the offload provider when it is
     * usable and the local engine otherwise. Returns false only when the session closed meanwhile.
     * A null glossary is still recorded for the document, so the step is not repeated in later
     * passes until `close` resets it.
     */
    private suspend fun glossaryStep(
        lease: Lease,
        context: CoroutineContext,
        documentKey: String,
        overview: String,
        localEngine: suspend () -> ReadingTranslationEngine?,
        restsHostWhenDown: Boolean,
    ): Boolean {
        // Any failure of the local engine gives no glossary instead of stopping the pass.
        suspend fun locally(text: String): String? {
            val engine = localEngine() ?: return null

            return try {
                preparedGlossary(engine.glossary(text, target))
            } catch (e: Throwable) {
                null
            }
        }

        val text = overview.take(GLOSSARY_SOURCE_CHARACTERS)
        val host = TranslationOffload.current
        val built = if (host == null || !host.isUsable()) {
            locally(text)
        } else {
            try {
                preparedGlossary(host.makeGlossary(text, target.english))
            } catch (declined: TranslationOffloadProvider.Declined) {
                Log.w(TAG, "the reader's provider declined the glossary")

                null
            } catch (e: TranslationOffloadProvider.ServerRefusal) {
                Log.w(TAG, "host refused the glossary: ${e.message}; making it here")

                locally(text)
            } catch (e: Exception) {
                // Any other error is treated as the host being down: it is marked unreachable when
                // a local model can take over, and the glossary is made here.
                if (restsHostWhenDown) host.noteUnreachable()

                locally(text)
            }
        }

        val accepted = synchronized(engineLock) {
            // Same check as for landing a unit: a glossary made for a closed session must not
            // replace the cleared one.
            if (context.isActive && lease.generation == generation) {
                glossary = built
                glossaryFor = documentKey
                // A new glossary changes the prompt digest, so refusals made under the old one are
                // reopened.
                glossaryChanged()

                true
            } else {
                false
            }
        }

        if (!accepted) return false

        queueSave()

        Log.i(
            TAG,
            "glossary: ${glossary?.lineSequence()?.count() ?: 0} lines for $documentKey",
        )

        return true
    }

    /**
     * Tries the offload provider first, when model work applies. A refusal from the reader's
     * provider ends as Refused. Any other non-answer falls through to the system translator on the
     * system route, and otherwise to the leased engine. An answer is accepted from the host only
     * if every masked math span was put back and the checks pass; otherwise the unit is tried
     * locally.
     */
    private suspend fun translateUnit(
        unit: ReadingTranslationUnit,
        localEngine: suspend () -> ReadingTranslationEngine?,
        restsHostWhenDown: Boolean,
        route: TranslationTarget.Route,
        source: String,
        modelWork: Boolean,
    ): Outcome {
        // The offload provider first; the local route takes what it does not answer.
        val host = TranslationOffload.current
        if (modelWork && host?.isUsable() == true) {
            try {
                // The host gets the masked text, and the masks are restored afterwards. For
                // example, a unit with two math spans needs both back, so `missing` must be 0.
                val raw = host.translate(unit.maskedText, target.english, glossary)
                val restored = TranslationInlineMath.restore(
                    raw,
                    unit.mathMasks.map { it.text },
                )
                val text = restored.text.trim()

                if (restored.missing == 0 && !isNoTranslation(unit, text)) {
                    return Outcome.Text(
                        text = text,
                        stoppedBy = null,
                        origin = ownKeyOrigin(host),
                        engine = engineOf(host),
                    )
                }
            } catch (declined: TranslationOffloadProvider.Declined) {
                Log.w(TAG, "the reader's provider declined unit ${unit.id}")

                return Outcome.Refused
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled pass stops here instead of falling
                // through to the local engine.
                if (e is CancellationException) throw e

                if (e is TranslationOffloadProvider.ServerRefusal) {
                    Log.w(
                        TAG,
                        "the paired PC refused unit ${unit.id}: ${e.message}; translating here",
                    )
                }

                // Other errors mark the host down only when a local model exists, then fall
                // through to the local route below.
                if (restsHostWhenDown) host.noteUnreachable()
            }
        }

        // The system route ignores the leased engine entirely.
        if (route == TranslationTarget.Route.SYSTEM) return translateWithSystem(unit, source)

        val engine = try {
            localEngine()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e

            return Outcome.Failed("the engine did not open: ${e.message}")
        } ?: return Outcome.Failed("no model on this device, and the PC did not serve the unit")

        val answer = try {
            engine.translateUnit(unit, target, glossary)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e

            return Outcome.Failed(e.message ?: e::class.simpleName.orEmpty())
        }

        val text = answer.text.trim()
        // A local answer that the checks reject counts as a refusal, which does not add to the
        // failure count.
        return if (isNoTranslation(unit, text)) {
            Outcome.Refused
        } else {
            Outcome.Text(text, answer.stoppedBy, null, Analytics.TranslationEngine.THIS_DEVICE)
        }
    }

    /** Translates the unit with the platform's system translator,
     *  acquiring each language pair once until [close]. */
    private suspend fun translateWithSystem(
        unit: ReadingTranslationUnit,
        source: String,
    ): Outcome {
        val provider = systemTranslator
            ?: return Outcome.Failed("no system translator on this platform")

        val context = currentCoroutineContext()

        // Each language pair is acquired once; the set of acquired pairs is what `close` releases,
        // so an acquire recorded here is always matched there.
        synchronized(systemPairs) {
            // Checked inside the lock so a cancelled pass does not acquire a pair that `close` has
            // just released.
            context.ensureActive()

            if (systemPairs.add(source to target.code)) {
                provider.acquire(source, target.code)
            }
        }

        return try {
            val text = provider.translate(listOf(unit.text), source, target.code).single().trim()

            // An empty system answer counts as a failure rather than a refusal, so three in a row
            // stop the pass.
            if (text.isEmpty()) {
                Outcome.Failed("the system translator answered nothing")
            } else {
                Outcome.Text(text, stoppedBy = null, origin = null, engine = Analytics.TranslationEngine.SYSTEM)
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e

            Outcome.Failed("the system translator: ${e.message ?: e::class.simpleName.orEmpty()}")
        }
    }

    /**
     * Only the own-key provider is reported as such; every other provider counts as the PC.
     */
    private fun engineOf(host: TranslationOffloadProvider) = if (host is TranslationOffload.OwnKey) {
        Analytics.TranslationEngine.OWN_KEY
    } else {
        Analytics.TranslationEngine.PC
    }

    // Text made with the reader's own key is stamped with their stamp ID.
    private fun ownKeyOrigin(host: TranslationOffloadProvider): TranslationShareAdoption.Origin? =
        (host as? TranslationOffload.OwnKey)?.stampID?.let { stampID ->
            TranslationShareAdoption.Origin(stampID, 6, nowIso())
        }

    /**
     * True while the document waits for the reader's approval to go to
     * their own key; sets [ownKeyApproval] to the question to ask.
     */
    private fun heldForOwnKeyApproval(
        documentKey: String,
        units: List<ReadingTranslationUnit>,
    ): Boolean {
        // Holding only applies while the current provider is the reader's own key, is usable and
        // still needs approval for this document.
        val own = TranslationOffload.current as? TranslationOffload.OwnKey

        if (own != null && own.isUsable() && own.needsApproval(documentKey)) {
            // With nothing left to translate, the question is withdrawn but the pass is still
            // held, so a settled paper asks for no spend.
            if (nextUnit(units) == null) {
                if (ownKeyApproval != null) ownKeyApproval = null
                return true
            }

            // Asked once per document.
            if (ownKeyApproval?.paper != documentKey) {
                // The estimate covers only units not yet settled, so reopening a partly translated
                // paper asks for less.
                val owed = units
                    .filter { !state.isSettled(it) }
                    .map { it.maskedText }
                ownKeyApproval = OwnKeyApproval(
                    paper = documentKey,
                    providerName = own.providerName.orEmpty(),
                    tokens = own.estimateTokens(owed),
                )
                Log.i(TAG, "waiting for the reader's yes before $documentKey goes to their own key")
            }

            return true
        }

        // Checked before assigning, since `ownKeyApproval` is Compose state and each write may
        // trigger a recomposition.
        if (ownKeyApproval != null) ownKeyApproval = null
        return false
    }

    /** Approves the asked document for the own key and restarts the pass. */
    fun approveOwnKey(documentKey: String, overview: String) {
        // Does nothing when no question is open, so a stale approval cannot approve a paper twice.
        val spend = ownKeyApproval ?: return

        (TranslationOffload.current as? TranslationOffload.OwnKey)?.approve(spend.paper)

        ownKeyApproval = null

        pump(documentKey, overview)
    }

    fun declineOwnKey() {
        ownKeyApproval = null
    }

    // ———————————————————————————————————————————————————————————————————
    // What is held for the current part
    // ———————————————————————————————————————————————————————————————————

    /** Binds the session to the stored translations of a part and
     *  restores them into the state. */
    suspend fun bind(contentSha1: String, modelId: String, documentKey: String) {
        // Without a store, or with no content hash, the session runs unbound and
        // `queueSave`/`flushSave` do nothing.
        val store = store ?: return
        if (contentSha1.isEmpty()) return

        val key = ParagraphTranslationStore.Key(contentSha1, modelId, target.code)
        // Binding to the same key again only reapplies the cached contents to the state, which may
        // have new units.
        if (key == binding) {
            restoreFromCache()
            return
        }

        // What has landed is saved under the old binding first.
        flushSave()

        // System translations are kept under their own key.
        val systemKey = key.copy(modelId = "system")
            .takeIf { systemTranslator != null && it != key }

        // Both loads run on IO; the binding fields change only after both return, so a failing
        // load leaves the old binding as it was.
        val (fetched, systemFetched) = withContext(Dispatchers.IO) {
            val raw = store.load(key)
            val inUse = when (val outside = systemKey) {
                null -> ParagraphTranslationStore.Contents.EMPTY
                else -> store.load(outside)
            }

            raw to inUse
        }

        binding = key
        systemBinding = systemKey
        // The rebinder callback moves to the new document, so a share arriving later for the old
        // one is not applied here.
        bindingDocument?.let { DocumentRebinder.forget(it, rebind) }
        bindingDocument = documentKey
        DocumentRebinder.register(documentKey, rebind)

        cached = fetched
        cachedSystem = systemFetched

        restoreFromCache()
    }

    /** Takes a shared glossary when the session has none. */
    fun adoptSharedGlossary(text: String?, documentKey: String) {
        // A glossary the session already has always wins; a shared one is taken only if
        // preparation leaves something.
        if (this.glossary == null && text != null) {
            val prepared = preparedGlossary(text)

            if (prepared != null) {
                this.glossary = prepared
                glossaryFor = documentKey

                glossaryChanged()

                queueSave()
            }
        }
    }

    fun glossaryForShare(): String? = glossary

    /**
     * Applies the stored contents to the current units, in order. First come the main texts, then
     * the system-made ones, then any share for this exact copy filling rows still empty. Last, the
     * stored glossary is used if none is held. Does nothing while unbound.
     */
    fun restoreFromCache() {
        if (binding == null) return

        // Texts made for other masks of a unit are dropped before restoring.
        val contents = ReadingTranslationUnits.droppingTextsMadeForOtherMasks(
            cached,
            state.units,
        )
        // The filtered contents replace the cache, so later saves do not write back texts for
        // masks that no longer match.
        cached = contents
        state.restore(
            contents.entries,
            contents.sources,
            ParagraphTranslationStore.Companion::sourceHash,
            contents.origins,
            contents.stops,
            contents.refused,
            contents.refusedWith,
        )

        if (systemBinding != null) {
            val system = ReadingTranslationUnits.droppingTextsMadeForOtherMasks(
                cachedSystem,
                state.units,
            )
            cachedSystem = system
            state.restore(
                system.entries,
                system.sources,
                ParagraphTranslationStore.Companion::sourceHash,
                systemMade = true,
            )
        }

        // A share fetched for this copy fills the rows that have no translation of their own.
        state.share?.takeIf { it.contentSha1 == binding?.contentSha1 }?.bytes?.let { bytes ->
            val entries = TranslationShareAdoption.adoptable(
                TranslationShareFile.entriesOf(bytes), state.units, BradaniaCore::translationKey,
            )
            state.adoptShared(
                entries.mapValues { it.value.text },
                entries.mapValues { (_, e) -> TranslationShareAdoption.Origin(e.model, e.pipeline, e.at) },
            )
        }

        // A glossary built or adopted in this session is kept over the stored one.
        if (glossary == null) {
            val adopted = preparedGlossary(contents.glossary)

            if (adopted != null) {
                glossary = adopted
                glossaryFor = bindingDocument
            }
        }

        // Called even when the glossary did not change, so restored refusals made under another
        // glossary are reopened.
        glossaryChanged()
    }

    // ———————————————————————————————————————————————————————————————————
    // Saving
    // ———————————————————————————————————————————————————————————————————

    private var saveJob: Job? = null

    /**
     * Each call cancels the waiting save and starts a new two-second wait. For example, calls at 0
     * s, 1 s and 1.5 s lead to one save at about 3.5 s.
     */
    fun queueSave() {
        if (store == null || binding == null) return

        saveJob?.cancel()

        saveJob = scope.launch {
            delay(SAVE_DELAY_MILLIS)

            flushSave()
        }
    }

    /**
     * Writes the state to the store at once. System-made texts go under the system key and the
     * rest, with the glossary, go under the main key. Each key is written only when there is
     * something new or something previously stored, so an empty session never creates entries.
     */
    fun flushSave() {
        saveJob?.cancel()
        saveJob = null

        val store = store ?: return
        val binding = binding ?: return

        val snapshot = state.snapshotForStore()
        // Unit ids in the current list; stored entries for other ids are kept by `keepingUnbuilt`,
        // not dropped.
        val live = state.units.mapTo(HashSet()) { it.id }

        // System-made texts go under the system binding, the rest under the main one.
        val systemMade = snapshot.systemMade
        val systemBinding = systemBinding

        if (systemBinding != null) {
            val made = ParagraphTranslationStore.Contents(
                entries = snapshot.texts.filterKeys(systemMade::contains),
                sources = sourceHashes(snapshot.sources.filterKeys(systemMade::contains)),
            )

            if (!made.isEmpty() || !cachedSystem.isEmpty()) {
                // Merged with the held contents so entries for units not built yet survive this
                // save.
                cachedSystem = keepingUnbuilt(made, cachedSystem, live)
                store.save(systemBinding, cachedSystem)
            }
        }

        val made = ParagraphTranslationStore.Contents(
            entries = snapshot.texts - systemMade,
            glossary = glossary,
            sources = sourceHashes(snapshot.sources - systemMade),
            origins = snapshot.origins - systemMade,
            stops = snapshot.stops - systemMade,
            refused = sourceHashes(snapshot.refused),
            refusedWith = snapshot.refusedWith,
        )

        if (!made.isEmpty() || !cached.isEmpty()) {
            cached = keepingUnbuilt(made, cached, live)
            store.save(binding, cached)
        }
    }

    /** Keeps the held entries and refusals of units that are not in the
     *  current unit list. */
    private fun keepingUnbuilt(
        made: ParagraphTranslationStore.Contents,
        held: ParagraphTranslationStore.Contents,
        live: Set<String>,
    ): ParagraphTranslationStore.Contents {
        // Example: held entries for ids a and b with only a live gives owed = {b}, so b and its
        // source hash, origin and stop are added to what was made.
        val owed = held.entries.filterKeys { it !in live }
        val settledBefore = held.refused.filterKeys { it !in live }

        if (owed.isEmpty() && settledBefore.isEmpty()) return made

        return made.copy(
            entries = made.entries + owed,
            sources = made.sources + held.sources.filterKeys { it in owed },
            origins = made.origins + held.origins.filterKeys { it in owed },
            stops = made.stops + held.stops.filterKeys { it in owed },
            refused = made.refused + settledBefore,
            refusedWith = made.refusedWith + held.refusedWith.filterKeys { it in settledBefore },
            savedUnderAst = if (owed.isEmpty()) made.savedUnderAst else held.savedUnderAst,
        )
    }

    /** The store keeps a hash of each source text, not the text. */
    private fun sourceHashes(sources: Map<String, String>): Map<String, String> =
        sources.mapValues { (_, source) -> ParagraphTranslationStore.sourceHash(source) }

    fun redo(documentKey: String, overview: String) {
        // Clearing before the flush makes the store forget this part's live units too, while
        // entries of units not in the list are kept.
        state.clear()

        flushSave()

        pump(documentKey, overview)
    }

    fun retarget(language: TranslationTargetLanguage) {
        if (language == target) return

        // Closing first cancels the running pass and releases engines and system pairs, so nothing
        // made for the old language lands afterwards.
        close()
        state.clear()

        target = language
        binding = null
        systemBinding = null
        bindingDocument?.let { DocumentRebinder.forget(it, rebind) }
        bindingDocument = null
        cached = ParagraphTranslationStore.Contents.EMPTY
        cachedSystem = ParagraphTranslationStore.Contents.EMPTY
    }

    /**
     * Raises the generation and takes the idle engine under the lock, saves what has landed, then
     * cancels the pass. The cancelled pass is kept in `draining`, so the next lease waits for it.
     * Finally it closes the engine, clears the glossary and the question, and releases each
     * acquired system pair.
     */
    fun close() {
        val engine = synchronized(engineLock) {
            // Anything a pass hands back after this point is discarded.
            generation += 1

            idleEngine.also { idleEngine = null }
        }

        // Saved before cancelling, so units that landed up to now reach the store under the
        // current binding.
        flushSave()

        job?.let {
            if (it.isActive) {
                it.cancel()

                draining = draining.filter { started -> !started.isCompleted } + it
            }
        }

        job = null

        // Closed outside the lock so a slow close never blocks a landing.
        engine?.close()

        glossary = null
        glossaryFor = null
        ownKeyApproval = null

        val held = synchronized(systemPairs) {
            // Copied and cleared under the lock, then released outside it, so a pass acquiring at
            // the same time is not blocked by release calls.
            systemPairs.toList().also { systemPairs.clear() }
        }

        held.forEach { (source, target) ->
            systemTranslator?.release(source, target)
        }
    }

    private val systemPairs = HashSet<Pair<String, String>>()

    private var systemBinding: ParagraphTranslationStore.Key? = null
    private var cachedSystem: ParagraphTranslationStore.Contents =
        ParagraphTranslationStore.Contents.EMPTY

    private fun preparedGlossary(text: String?): String? {
        if (text == null) return null

        // Preparation gets the text of all current units, so the result depends on the unit list
        // at that moment.
        return TranslationGlossary.prepared(text, target, state.units.map { it.text })
    }

    private fun promptContext(): String =
        promptContextDigest(glossary)

    /** Refusals made under another glossary are taken up again. */
    private fun glossaryChanged() {
        // The state compares each refusal's digest with the current one; only refusals under a
        // different glossary are reopened.
        state.takeUpRefusalsNotMadeUnder(promptContext())
    }

    companion object {
        private const val TAG = "BradaniaTranslate"

        /** How much of the document the glossary is made from. */
        const val GLOSSARY_SOURCE_CHARACTERS = 2500

        /** Failures in a row that stop a pass. */
        const val ROAD_FAILURES_TO_STOP = 3

        /** Delay before queued translations are saved. */
        const val SAVE_DELAY_MILLIS = 2_000L

        private val UNIT_SEPARATOR = '\u001f'.toString()

        fun promptContextDigest(glossary: String?): String =
            ParagraphTranslationStore.sourceHash((glossary.orEmpty() + UNIT_SEPARATOR))

        /**
         * The headings and paragraphs at the start of the document, up to
         * [GLOSSARY_SOURCE_CHARACTERS], one per line.
         */
        fun overview(blocks: List<TranslationSourceBlock>): String =
            buildString {
                for (block in blocks) {
                    // Only headings and paragraphs with text count; other block types and blank
                    // blocks are skipped.
                    if (block.type != "heading" && block.type != "paragraph") continue

                    val text = block.text?.trim().orEmpty()

                    if (text.isEmpty()) continue

                    append(text)
                    append('\n')

                    // Checked after appending, so the result can pass the limit. For example,
                    // blocks of 2000 and 1000 characters give 3002 characters with newlines; the
                    // glossary step then keeps only the first 2500.
                    if (length >= GLOSSARY_SOURCE_CHARACTERS) return@buildString
                }
            }
    }
}
