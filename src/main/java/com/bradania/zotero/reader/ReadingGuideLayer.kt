package com.bradania.zotero.reader

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.course.AndroidCourse
import com.bradania.zotero.help.GuideLinks
import com.bradania.zotero.observability.GuideDefinitionVia
import com.bradania.zotero.reading.guide.AbbreviationDefinition
import com.bradania.zotero.reading.guide.ReadingGuideActions
import com.bradania.zotero.reading.guide.ReadingGuideCardQuote
import com.bradania.zotero.reading.guide.ReadingGuideContext
import com.bradania.zotero.reading.guide.ReadingGuideLinkInbox
import com.bradania.zotero.reading.guide.ReadingGuidePrefs
import com.bradania.zotero.reading.guide.ReadingGuideSession
import com.bradania.zotero.reading.guide.ReadingGuideStripView
import com.bradania.zotero.reading.habit.ReadingHabitSignals
import com.bradania.zotero.reading.habit.ReadingPlanPermission
import com.bradania.zotero.reading.habit.ReadingPlanPermissionRule
import com.bradania.zotero.settings.TranslationSettingsDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.dropWhile
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Wires the reading guide session into the reader: its effects, its bottom strip and the translation
 * settings dialog. Draws nothing when the reader has no guide session.
 */
@Composable
fun BoxScope.ReadingGuideLayer(
    controller: ReaderController,
    host: ReaderHost?,
    openFigures: () -> Unit,
    /** Passed to the guide's actions as whether highlighting is offered. */
    highlightOffered: Boolean,
) {
    // Returning here skips every effect below as well, so nothing runs without a session.
    val guide = controller.readingGuide ?: return
    val context = LocalContext.current
    val words = remember(context) { AndroidReadingGuideWords(context) }
    val uriHandler = LocalUriHandler.current
    val paperKey = controller.readingFileId

    var installing by remember { mutableStateOf(false) }
    // Waits for the answer to a notification permission request.
    val permissionContinuation = remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    val permissionRequest = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        // A refusal still counts as granted when notifications can be delivered anyway.
        ReadingPlanPermission.answered(context, granted)
        permissionContinuation.value?.invoke(
            granted || ReadingPlanPermission.canDeliver(context)
        )
        // The continuation is cleared right after use, so a second callback cannot resume the same
        // coroutine twice, which would throw.
        permissionContinuation.value = null
    }
    val askNotifications = remember(context, permissionRequest) {
        suspend {
            val appContext = context.applicationContext
            if (!ReadingPlanPermissionRule.asks(
                    Build.VERSION.SDK_INT,
                    ReadingPlanPermission.canDeliver(appContext),
                    ReadingPlanPermission.askedBefore(appContext),
                )
            ) {
                // No prompt is shown in this case, and the answer is whether notifications can be
                // delivered right now.
                ReadingPlanPermission.canDeliver(appContext)
            } else {
                // The ask is recorded before the request is launched, so askedBefore holds even if
                // no answer ever comes back.
                ReadingPlanPermission.markAsked(appContext)
                // On API 33 and later the coroutine stays suspended until the launcher's result
                // callback resumes it with the answer.
                suspendCoroutine { continuation ->
                    permissionContinuation.value = { granted -> continuation.resume(granted) }
                    // POST_NOTIFICATIONS is a runtime permission only from API 33 on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }
        }
    }
    // Every value the lambdas capture is a key here, including highlightOffered for
    // highlightReady, so a stale value is never read.
    val actions = remember(
        controller, guide, host, openFigures, highlightOffered, uriHandler
    ) {
        // The download action refers to the holder it is built into, so the holder must be
        // declared before the actions that call holder.modelDownloadRequest() are constructed.
        lateinit var holder: AndroidGuideActions
        holder = AndroidGuideActions(
            ReadingGuideActions(
                land = { controller.landOnGuide(it) },
                openFigures = openFigures,
                highlightSelection = { controller.highlightSelection() },
                find = { guide.find(it) },
                stopFinding = { guide.cancelFind() },
                showFound = { field ->
                    val found = guide.state.found[field.key] ?: return@ReadingGuideActions
                    val id = found.annotationID ?: return@ReadingGuideActions
                    val row = controller.annotationRows.firstOrNull { it.id == id }
                    if (row == null) {
                        // The highlight is gone, so look for the field again.
                        guide.find(field)
                    } else {
                        controller.landOnGuide(
                            ReadingGuideContext.Landing(row.pageIndex, row.text, row.anchorBlockId),
                            id,
                        )
                    }
                },
                showPassage = { passage -> guide.context?.landing(passage)?.let { controller.landOnGuide(it) } },
                hasCard = { guide.card { controller.guideCard() } != null },
                close = guide::close,
                cardSentences = { field ->
                    // Before the card loads there is nothing to quote.
                    val paper = guide.card { controller.guideCard() } ?: return@ReadingGuideActions emptyList()
                    paper.sentences(field).map { sentence ->
                        ReadingGuideCardQuote(
                            text = sentence.text,
                            passage = sentence.passages.asSequence()
                                .mapNotNull(paper::passage)
                                .firstOrNull { it.text.isNotBlank() },
                        )
                    }
                },
                showDefinition = { definition -> landDefinition(controller, guide, definition, GuideDefinitionVia.STRIP) },
                startPen = {
                    if (!controller.handwriting.enabled) controller.handwriting.toggleEnabled(true)
                },
                openAISettings = { host?.onOpenAISettings?.invoke() },
                openModelDownload = { holder.modelDownloadRequest() },
                openKeyGuide = {
                    GuideLinks.open(uriHandler, "first-api-key", null, Locale.getDefault())
                },
                ownKeyOffered = { OwnKey.live?.isOffered == true },
                highlightOffered = { highlightOffered },
                foundText = { field ->
                    guide.state.found[field.key]?.annotationID?.let { id ->
                        controller.annotationRows.firstOrNull { it.id == id }?.text
                    }
                },
                askNotifications = askNotifications,
            )
        )
        holder
    }
    LaunchedEffect(guide, paperKey) {
        // A find armed for the previous paper is dropped before the session opens the new one.
        controller.guideFind.disarm()
        // Quotes are translated through the reader's own translator.
        guide.quoteTranslator = controller.guideQuoteTranslator()
        guide.aiPlacesReason = { controller.guideAIPlacesReason() }
        // With no file open, the translator and reason are still wired, but no session is opened.
        if (paperKey.isEmpty()) return@LaunchedEffect
        val paper = controller.paper
        // Course material is looked up from the paper's file.
        val material = paper?.let { AndroidCourse.material(context, it.file) }
        guide.open(
            paperKey = paperKey,
            isSample = paper?.isSample == true,
            title = paper?.title,
            course = material,
        )
        // A pending link for this paper takes the place of the recall.
        ReadingGuideLinkInbox.takeForReader(paperKey)?.let(guide::follow)
            ?: guide.showRecallIfDue(ReadingHabitSignals.RecallVia.PAPER)
        if (guide.offerIsOwed) {
            // The offer waits a moment, and only for the paper still open.
            delay(OFFER_DELAY_MS)
            if (guide.paperKey == paperKey) guide.makeOffer()
        }
    }
    LaunchedEffect(guide, paperKey) {
        // The context is followed only once the document has pages.
        guide.followContext(
            paperKey,
            { controller.pageCount > 0 },
            { controller.guideFind.disarm() },
        ) { controller.guideAst() }
    }
    LaunchedEffect(guide, paperKey) {
        snapshotFlow { ReadingGuideLinkInbox.forReader }.collect { pending ->
            // Only a link meant for this paper.
            if (pending != null && pending.paperKey == paperKey) {
                // Taking the link removes it from the inbox, so each pending link is followed
                // once, whether it arrives before or after the paper opens.
                ReadingGuideLinkInbox.takeForReader(paperKey)?.let(guide::follow)
            }
        }
    }
    LaunchedEffect(guide, controller) {
        snapshotFlow { guide.findingField }.collect { field ->
            if (field == null) {
                // A null field means finding stopped, so the row matcher is taken down.
                controller.guideFind.disarm()
            } else {
                // The card as it stands when finding starts.
                val card = guide.card { controller.guideCard() }
                controller.showMarkup()
                controller.guideFind.arm(field) { row -> guide.check(row, field, card) }
            }
        }
    }
    LaunchedEffect(guide, controller) {
        // Findings fall with the annotation they point at.
        if (controller.paper?.isSample == true) return@LaunchedEffect
        // Turning the rows into a set of ids means the flow emits only when the ids change, not on
        // every row edit.
        snapshotFlow { controller.annotationRows.map { it.id }.toSet() }
            // The rows load after the session opens the paper, so the empty rows before that load
            // say nothing of deleted highlights (sweeping them forgot every finding on reopening).
            .dropWhile { it.isEmpty() }
            .collect { ids ->
                // Nothing to sweep when there are neither highlights nor findings.
                if (ids.isNotEmpty() || guide.state.found.isNotEmpty()) guide.forgetMissing(ids)
            }
    }
    LaunchedEffect(guide) {
        // Role marks redraw when their switch changes.
        snapshotFlow { ReadingGuidePrefs.roleMarksOff }.collect { guide.refreshMarks() }
    }
    LaunchedEffect(guide, controller) {
        // Leaving reading mode drops the noted selection.
        snapshotFlow { controller.readingMode }.collect { reading -> if (!reading) guide.noteSelection(null) }
    }
    // The strip shows only for the paper the session has open.
    if (
        guide.isShown &&
        guide.paperKey == paperKey &&
        paperKey.isNotEmpty()
    ) {
        // System bar and keyboard insets come before the fixed margin, so the strip sits 14 dp
        // above whichever is higher.
        val strip = Modifier
            .align(Alignment.BottomCenter)
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 12.dp, vertical = 14.dp)
        ReadingGuideStripView(
            session = guide,
            words = words,
            actions = actions.actions,
            // A selection on the page offers its abbreviation's definition as reading mode's does.
            definition = guide.selectedAbbreviation ?: guide.definition(controller.selection?.text),
            modifier = strip
                .standsClearOf(controller.bottomDock, 8.dp) { slot -> slot == "pageChrome" }
                .fillMaxWidth()
                .dockedAtBottom(controller.bottomDock, "guide"),
        )
    }
    if (installing) {
        TranslationSettingsDialog(paper = controller.paper, onDismiss = { installing = false })
    }
    // This is reassigned on every composition, so a holder rebuilt after a key change also gets
    // the request. The request sets installing, which opens the translation settings dialog below.
    actions.modelDownloadRequest = remember { { installing = true } }
}

/** How long the reader stays on a paper before an owed offer is made. */
private const val OFFER_DELAY_MS = 2_000L

/** Lands on a definition's phrase and notes how it was opened. */
internal fun landDefinition(
    controller: ReaderController,
    session: ReadingGuideSession,
    definition: AbbreviationDefinition,
    via: GuideDefinitionVia,
) {
    // The landing is noted after the move, with via recording which surface opened the definition.
    controller.landOnGuide(
        ReadingGuideContext.Landing(
            page = definition.page,
            quote = definition.phrase,
            blockId = definition.blockId,
        )
    )
    session.noteDefinitionOpened(via)
}
