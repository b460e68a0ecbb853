package com.bradania.zotero.reader

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.bradania.zotero.R
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.CrashReporting
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.reading.ReadingTranslationGate
import com.bradania.zotero.reading.offersLanguageData
import com.bradania.zotero.reading.parseEnvelope
import com.bradania.zotero.reading.readingTranslationHoldText
import com.bradania.zotero.translation.KeptOriginalNotice
import com.bradania.zotero.translation.OverlayAst
import com.bradania.zotero.translation.OverlayTextMeasureAndroid
import com.bradania.zotero.translation.ParagraphTranslationStore
import com.bradania.zotero.translation.ReadingTranslationSession
import com.bradania.zotero.translation.ReadingTranslationState
import com.bradania.zotero.translation.TranslationModelStore
import com.bradania.zotero.translation.TranslationOverlay
import com.bradania.zotero.translation.TranslationPageOverlayLayout
import com.bradania.zotero.translation.TranslationPaintRunLog
import com.bradania.zotero.translation.TranslationShareSync
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.translation.TranslationTextFitting
import com.bradania.zotero.translation.TranslationThermal
import com.bradania.zotero.translation.translationAILabel
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Reader-owned translation controller. */
class ReaderTranslation(
    internal val controller: ReaderController,
    internal val context: Context,
    private val scope: CoroutineScope,
) {
    var showsInPlace: Boolean by mutableStateOf(false)

    /** Whether the side-by-side twin pane is shown. */
    var twinShown: Boolean by mutableStateOf(false)

    /**
     * Replaceable; the pass calls it after each new overlay and at teardown.
     */
    var repaint: () -> Unit = { controller.repaintTranslation() }

    var overlay: TranslationOverlay? by mutableStateOf<TranslationOverlay?>(null)
        private set

    val state = ReadingTranslationState()

    /** Every landed paragraph is reported through [paragraphLanded]. */
    internal val session = ReadingTranslationSession(
        state, scope, modelFile = { TranslationModelStore.file(context) },
        onLanded = ::paragraphLanded,
        store = ParagraphTranslationStore(
            directory = {
                File(
                    AccountStore.accountDir(context, AccountStore.activeIdOrAnonymous),
                    "translations",
                )
            },
        ),
    )

    /**
     * Reports the view flags as they are when the paragraph lands.
     */
    internal fun paragraphLanded(engine: Analytics.TranslationEngine) =
        controller.translationRan.paintLanded(controller.readingFileId, showsInPlace, twinShown, engine)

    /** Body size from the prepared layout, passed as the floor to every plan. */
    internal var bodySize: Float? = null

    /** Page ground from the prepared layout, shared by every plan. */
    internal var ground: TranslationPageOverlayLayout.Ground? = null

    /** The parsed overlay structure of the current pass. */
    private var ast: OverlayAst? = null

    /** Reading item id -> source block id. */
    internal var sourceByReadingId: Map<String, String> = emptyMap()

    /** pageIndex -> unit ids on that page. */
    internal var unitsByPage: Map<Int, List<String>> = emptyMap()

    /** Per-page unit regions from the latest prepared layout. */
    var unitRegionsByPage: Map<Int, List<TranslationPageOverlayLayout.UnitRegion>> = emptyMap()
        private set

    internal val fitting = TranslationTextFitting(OverlayTextMeasureAndroid)

    private val runLog = TranslationPaintRunLog()

    /** Overview of the current paper, handed to the session with every pump. */
    private var lastOverview = ""

    /** Ordinal of the latest overlay. */
    private var generation = 0

    /** The visible page span, pushed via [noteVisiblePages]. */
    private val visiblePages = MutableStateFlow<List<Int>>(emptyList())

    /** Announces translation units kept in the original language. */
    private val keptNotice = KeptOriginalNotice()

    /** Set when the own-key worker was declined; pauses the session until the key changes. */
    private var ownKeyDeclined: Boolean by mutableStateOf(false)

    /** Confirmation-pause state of the own-key worker. */
    val ownKeyApproval: ReadingTranslationSession.OwnKeyApproval? get() = session.ownKeyApproval

    fun approveOwnKey() {
        session.approveOwnKey(controller.readingFileId, lastOverview)
    }

    fun declineOwnKey() {
        session.declineOwnKey()
        ownKeyDeclined = true
    }

    /** Feed the translator the pages on screen. */
    fun noteVisiblePages(pages: List<Int>) { visiblePages.value = pages }

    /**
     * Same view condition the init block watches, without the reading-mode check.
     */
    val wanted: Boolean get() = showsInPlace || twinShown

    /** The whole pass: lays out the paper, drives the session and rebuilds the overlay as texts change.
     * Everything it starts is cancelled with it, and the teardown runs on every exit. */
    private suspend fun run() = coroutineScope {
            // Captured once, so the teardown reports and closes the paper this pass opened, even
            // if the reader moves on.
            val bookId = controller.readingFileId
            // A decline from an earlier pass must not pause a fresh one.
            ownKeyDeclined = false
            return@coroutineScope try {
                TranslationThermal.start(context)
                val envelopeJson = try {
                    controller.structure.readingEnvelope()
                } catch (e: CancellationException) {
                    // Rethrown so a cancelled pass is not logged as a missing layout.
                    throw e
                } catch (e: Throwable) {
                    DiagnosticLog.recordFailure("translation", "no layout to translate", e.javaClass.simpleName)
                    controller.readingUnavailableNotice = true
                    null
                } ?: return@coroutineScope
                // Envelope and overlay ast are parsed off the main thread.
                val (translatableUnits, modelAst, overview) = withContext(Dispatchers.Default) {
                    // Only the units are taken from the parsed envelope.
                    val (units) = parseEnvelope(envelopeJson)
                    // A missing "ast" key throws out of run and is reported as a stopped pass.
                    val a = OverlayAst.parse(JSONObject(envelopeJson).getString("ast"))
                    Triple(units, a, ReadingTranslationSession.overview(units))
                }
                lastOverview = overview
                ast = modelAst
                sourceByReadingId = translatableUnits.associate { it.id to it.sourceBlockId }
                state.setBlocks(translatableUnits)  // set before flipping enabled: the session's first begin needs units
                state.enabled = true
                val translatable = state.units

                // Lay out the source paragraphs off the main thread.
                val prepared = withContext(Dispatchers.Default) {
                    TranslationPageOverlayLayout.Prepared.of(
                        ast = modelAst, sourceByReadingId = sourceByReadingId,
                        units = translatable, fitting = fitting,
                    )
                }
                bodySize = prepared.bodySize
                unitsByPage = prepared.unitsByPage
                unitRegionsByPage = prepared.unitRegionsByPage
                ground = prepared.ground

                // Retargets only when a translation target is set; otherwise the session keeps its
                // own.
                TranslationTarget.translating?.let { session.retarget(it) }

                // Follow the session's source hold: offer language data, announce the hold, or withdraw it.
                launch {
                    // Set after any non-null hold, so a pump happens only when a hold is lifted,
                    // never on the first null emission.
                    var wasOffered = false
                    snapshotFlow { session.sourceHold() }.distinctUntilChanged().collect { hold ->
                        val sourceCode = session.sourceLanguage()
                        if (hold == null) {
                            controller.withdrawLanguageData(); if (wasOffered) session.pump(bookId, overview)
                        }
                        else if (hold.offersLanguageData())
                            controller.announceLanguageData(
                                readingTranslationHoldText(context, hold, sourceCode),
                                sourceCode, session.target.code)
                        else {
                            controller.withdrawLanguageData()
                            controller.announce(readingTranslationHoldText(context, hold, sourceCode))
                        }
                        wasOffered = hold != null
                    }
                }

                // Shared-library progress rides the paper's identity, skipped when it can't be resolved.
                val identity = TranslationShareSync.identity(context, bookId)
                if (identity != null) {
                    val shareHash = TranslationShareSync.contentSha1(context, identity)
                    // The session is bound only when a content hash was produced, while
                    // paperOpened runs whenever the identity resolves.
                    if (shareHash.isNotEmpty()) session.bind(shareHash, TranslationModelStore.activeModel().id, identity.attachmentKey)
                    TranslationShareSync.paperOpened(context, identity, state, session, bookId, scope)
                }
                // Pause the session while the device is too hot or the own key was declined; pump again on resume.
                launch {
                    // Pumps only on a gated-to-ungated transition, so the first ungated emission
                    // does not trigger an extra pump.
                    var wasGated = false
                    snapshotFlow {
                        // && binds tighter than ||, so SERIOUS heat pauses only while
                        // continueAnyway is off, while CRITICAL heat or a declined own key always
                        // pauses.
                        TranslationThermal.level == TranslationThermal.Level.SERIOUS &&
                            !TranslationThermal.continueAnyway ||
                            TranslationThermal.level == TranslationThermal.Level.CRITICAL ||
                            ownKeyDeclined
                    }.collect { gated -> session.paused = gated; if (wasGated && !gated) session.pump(bookId, overview); wasGated = gated }
                }
                // A newly ready own-key endpoint clears the decline and pumps again.
                launch {
                    snapshotFlow { OwnKey.live?.readyEndpoint()?.host }
                        .drop(1).collect {
                            ownKeyDeclined = false
                            session.pump(bookId, overview)
                        }
                }
                // Follow the visible pages: update prefetching and the visible unit range, then pump.
                launch {
                    // The flow is a StateFlow, so an equal page list pushed again does not re-run
                    // this block.
                    visiblePages.collect { pages ->
                        session.prefetchOpenDocument = (
                            ReadingTranslationGate.prefetchesOpenDocument() &&
                                TranslationThermal.lookahead() > 0
                        )
                        session.visible = (
                            TranslationPageOverlayLayout.visibleUnitRange(
                                translatable, pages, unitsByPage,
                            )
                        )
                        session.pump(bookId, overview)
                        // Page changes can bring new kept-original units into view without a
                        // rebuild.
                        flashKeptOriginal()
                    }
                }

                // Debounced so rapid changes don't trigger overlapping rebuilds.
                snapshotFlow { state.snapshotForShare() to state.cutForShare() }
                    .debounce(400).collect { (snapshot, cut) ->
                        rebuild(ast = modelAst, snapshot = snapshot, cut = cut)
                    }
            } finally {
                // Runs on cancellation as well as on a normal end.
                runLog.flush(bookId)
                // Disabled before the session closes and before the share close reads state.
                state.enabled = false
                // Identity is resolved again, so closing still runs when opening could not resolve
                // it, and is skipped when it cannot be resolved now.
                val closedIdentity = TranslationShareSync.identity(context, bookId)
                // Runs in a standalone IO scope, so the work it starts is not tied to this pass's
                // scope, which may be cancelling.
                if (closedIdentity != null) TranslationShareSync.paperClosed(context, closedIdentity, state, session, TranslationModelStore.activeModel().id, CoroutineScope(Dispatchers.IO))
                session.close()
                controller.withdrawLanguageData()
                TranslationThermal.stop(context)
                // Clearing the overlay before repaint removes the painted translation from the
                // page.
                overlay = null
                keptNotice.reset()
                repaint()
            }
        }

    /** Rebuild the overlay over the current texts, replacing the previous one unless it already shows the plan. */
    private suspend fun rebuild(
        ast: OverlayAst,
        snapshot: Map<String, String>,
        cut: Set<String>,
    ) {
        val label = translationAILabel(context)
        val plan = withContext(Dispatchers.Default) {
            TranslationPageOverlayLayout.plan(
                ast = ast, sourceByReadingId = sourceByReadingId, units = state.units,
                translations = snapshot, cutUnits = cut, fitting = fitting,
                ground = ground, bodySize = bodySize, label = label,
            )
        }
        // Logged on every rebuild, including ones that leave the overlay unchanged.
        runLog.note(plan, state.units.size, snapshot)
        val current = overlay
        // An overlay that already shows the plan keeps its generation, and nothing repaints.
        if (current == null || !current.shows(plan)) {
            // Each distinct overlay gets a new ordinal.
            generation++
            overlay = TranslationOverlay(plan.items, generation, plan.keptForPlace)
            repaint()
            flashKeptOriginal()
        }
    }

    /** Announce the count of kept-original units in front, when the notice has one to show. */
    private fun flashKeptOriginal() {
        val current = overlay ?: return
        // Only units on the visible pages count toward the announcement.
        val kept = keptNotice.next(current, TranslationPageOverlayLayout.unitsInFront(visiblePages.value, unitsByPage))
        if (kept != null) {
            controller.announce(context.getString(R.string.reading_translation_place_kept, kept))
        }
    }

    /** Redo: reset the kept-original notice and ask the session to translate again. */
    fun redo() {
        // Reset first so kept-original units can be announced again after the retry.
        keptNotice.reset()
        session.redo(controller.readingFileId, lastOverview)
    }

    init {
        // Runs a pass while either view wants translation and the reader isn't in reading mode; collectLatest
        // cancels the previous pass on every flip. A failed pass is logged and reported.
        scope.launch {
            // distinctUntilChanged keeps repeated equal reads from restarting a running pass.
            snapshotFlow {
                (showsInPlace || twinShown) && !controller.readingMode
            }
            .distinctUntilChanged()
            .collectLatest { on ->
                if (!on) return@collectLatest
                // run only returns on an early exit; otherwise it suspends in the rebuild collect
                // until collectLatest cancels it on the next flip.
                try {
                    run()
                } catch (e: CancellationException) {
                    // Cancellation from collectLatest is rethrown so it is never captured as a
                    // crash.
                    throw e
                } catch (e: Throwable) {
                    DiagnosticLog.recordFailure("translation", "PDF translation stopped", e.javaClass.simpleName)
                    CrashReporting.capture(e, mapOf("area" to "pdf_translation"))
                }
            }
        }
    }
}
