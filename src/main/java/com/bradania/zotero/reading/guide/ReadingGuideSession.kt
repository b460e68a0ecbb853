package com.bradania.zotero.reading.guide

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.bradania.zotero.ai.PaperCard
import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.course.CourseLesson
import com.bradania.zotero.course.CourseMaterial
import com.bradania.zotero.course.CourseReview
import com.bradania.zotero.course.CourseReviewRecord
import com.bradania.zotero.course.CourseSignals
import com.bradania.zotero.course.abbreviationDefinitions
import com.bradania.zotero.export.SectionExtractor
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.GuideDefinitionVia
import com.bradania.zotero.observability.GuideOutcome
import com.bradania.zotero.observability.GuidePaper
import com.bradania.zotero.observability.GuideQuote
import com.bradania.zotero.observability.GuideVia
import com.bradania.zotero.observability.guideAIPlaceChosen
import com.bradania.zotero.observability.guideAIPlacesShown
import com.bradania.zotero.observability.guideComparedWithCard
import com.bradania.zotero.observability.guideDefinitionOpened
import com.bradania.zotero.observability.guideItemChecked
import com.bradania.zotero.observability.guideItemFound
import com.bradania.zotero.observability.guideOffered
import com.bradania.zotero.observability.guideOwnWordsWritten
import com.bradania.zotero.observability.guidePassCompleted
import com.bradania.zotero.observability.guidePaperRead
import com.bradania.zotero.observability.guideQuoteTranslated
import com.bradania.zotero.observability.guideStarted
import com.bradania.zotero.observability.guideSummaryWritten
import com.bradania.zotero.reading.habit.ReadingHabitSession
import com.bradania.zotero.reading.habit.ReadingHabitSignals
import com.bradania.zotero.reading.habit.ReadingHabitStore
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One open session drives the reading pass over a paper: the record, the paper's context, the card
 * field being looked for, and the working drafts.
 */
internal class ReadingGuideSession(
  private val scope: CoroutineScope,
  store: () -> ReadingGuideStore = { requireNotNull(ReadingGuideStore.shared) { "no reading guide store installed" } },
  private val now: () -> Instant = { Instant.now() },
  private val markSettings: MarkSettings = MarkSettings(),
  /** Whether reading plans (the habit session) are on. */
  private val plans: Boolean = false,
  /** Whether scheduled follow-up reminders are on. */
  private val reminders: Boolean = true,
  private val zone: ZoneId = ZoneId.systemDefault(),
  private val courseSignals: CourseSignals = CourseSignals.Companion,
) {
  // Resolved on first use, so a session can be built before the shared store is installed; the
  // first access throws if none is installed by then.
  private val store: ReadingGuideStore by lazy(store)

  /** The paper currently in play, `null` between papers. */
  var paperKey by mutableStateOf<String?>(null)
    private set
  /** That paper's record. */
  var state by mutableStateOf(ReadingGuide.State())
    private set
  var phase: Phase by mutableStateOf(Phase.Hidden)
    private set
  /** The paper's context, or `null` before it is built. */
  var context: ReadingGuideContext? by mutableStateOf(null)
    private set
  val marks = ReadingGuideMarks()

  /** The one-shot role-colour legend. */
  var showsRoleLegend: Boolean by mutableStateOf(false)
    private set
  private var legendStep: ReadingGuide.Step? = null

  // --- per-phase working state --------------------------------------------------------
  /** The text being written under an ask, reset on entry. */
  var ownWordsDraft: String by mutableStateOf("")

  /** The abbreviation whose definition is shown, `null` while closed. */
  var selectedAbbreviation: AbbreviationDefinition? by mutableStateOf(null)
    private set

  /** The optional quote translator: `null` hides the affordance. Swapping it forgets the cached offers. */
  var quoteTranslator: QuoteTranslator? = null
    set(value) {
      field = value
      // Cached offers came from the previous translator, so they are dropped whenever it is
      // replaced, even with the same one.
      offersCache.clear()
    }

  /** Per quote, the translation's outcome; `translatedQuotes` is which quotes are toggled open. */
  var quoteTranslations: Map<String, QuoteTranslation> by mutableStateOf(emptyMap())
    private set
  var translatedQuotes: Set<String> by mutableStateOf(emptySet())
    private set

  /** The summary field's draft, loaded from `state.summary` on open. */
  var summaryDraft: String by mutableStateOf("")

  /** Rotates through the current figure's citations. */
  var citationCursor: Int by mutableStateOf(0)

  /** Set once a paper is marked read. */
  var justRead: Boolean by mutableStateOf(false)
    private set

  /** The open AI-places tray's reason, `null` while closed. */
  var aiPlaces: ReadingGuideAIPlaces.Reason? by mutableStateOf(null)
    private set

  /** Supplies the AI-places reason when FIND opens on an own paper. */
  var aiPlacesReason: (() -> ReadingGuideAIPlaces.Reason?)? = null

  var paperKind: GuidePaper = GuidePaper.OWN
    private set

  /** The reading-habit session, only when plans are on. */
  val habit: ReadingHabitSession? by lazy {
    // With plans off this stays `null` and every `habit?.` call does nothing.
    if (!plans) null else
      ReadingHabitSession(
        ReadingHabitStore(this.store, clock = { now().toEpochMilli() }),
        now = { now().toEpochMilli() },
        zone = zone,
        plans = true,
        reminders = reminders,
      ).also {
        // Role marks hide while the habit session is active, so its phase changes must recolour
        // them.
        it.onPhaseChanged = {
          refreshMarks()
        }
      }
  }

  var course: CourseMaterial? = null
    private set
  var lessonCard: PaperCard? = null
    private set

  var reviewAnswers: List<Int> by mutableStateOf(emptyList())
    private set

  private var title: String? = null
  private var contextFileId: String? = null
  private var contextJob: Job? = null
  private val offersCache = HashMap<String, Boolean>()

  // --- derived reads ---------------------------------------------------------------------------
  val lesson: CourseLesson? get() = course?.lesson

  val isShown: Boolean get() = phase != Phase.Hidden || habit?.isActive == true

  /** The field being looked for, while finding or after a check that found nothing. */
  val findingField: PaperCardField?
    get() = when (val current = phase) {
      is Phase.Finding -> current.field
      is Phase.Checked -> if (current.verdict.foundLevel == null) current.field else null
      else -> null
    }

  val currentFigure: ReadingGuideContext.Figure?
    get() = if (state.step == ReadingGuide.Step.FIGURE_LINKS) context?.figures?.getOrNull(state.figureIndex) else null

  // --- open / offer / show / close ---------------------------------------------------------

  /** Load the record when a paper opens; the guide shows only when the record says so. */
  fun open(paperKey: String, isSample: Boolean, title: String? = null, course: CourseMaterial? = null) {
    // Reopening the paper already in play is a no-op: drafts, translations, context and phase are
    // all kept.
    if (paperKey == this.paperKey) return
    this.paperKey = paperKey
    paperKind = if (isSample) GuidePaper.SAMPLE else GuidePaper.OWN
    this.course = course
    lessonCard = course?.lesson?.paperCard()
    reviewAnswers = emptyList()
    val titled = title?.trim()?.takeIf { it.isNotEmpty() }
    if (plans && titled != null) {
      val existing = store.state(paperKey)
      // Only a record that is already started gets renamed, and only when plans are on; other
      // records pick up the title in `show`.
      if (existing?.isStarted == true && existing.title != titled) store.update(paperKey) { it.copy(title = titled) }
    }
    this.title = titled
    val stored = store.state(paperKey)
    state = stored ?: ReadingGuide.State()
    summaryDraft = state.summary ?: ""
    ownWordsDraft = ""
    citationCursor = 0
    justRead = false
    selectedAbbreviation = null
    showsRoleLegend = false
    legendStep = null
    quoteTranslations = emptyMap()
    translatedQuotes = emptySet()
    offersCache.clear()
    context = null
    contextFileId = null
    // With `contextFileId` cleared above, the next `prepareContext` builds again even for the same
    // file.
    contextJob?.cancel()
    aiPlaces = null
    habit?.open(paperKey, isSample, titled)
    // The phase comes from the stored record alone; a paper with no record yet gets `null` here.
    phase = if (ReadingGuide.showsOnOpen(stored)) Phase.Step else Phase.Hidden
    refreshMarks()
  }

  /** The lesson's card when there is one, else the platform's. */
  fun card(platformCard: () -> PaperCard?): PaperCard? = lessonCard ?: platformCard()

  // Owed only while the guide is hidden, and worked out from the stored record on each read.
  val offerIsOwed: Boolean
    get() = paperKey != null && phase == Phase.Hidden && ReadingGuide.offersOnOpen(store.state(paperKey ?: ""))

  /** Show the offer when one is owed, stamping it on the record. */
  fun makeOffer() {
    val key = paperKey ?: return
    if (!offerIsOwed) return
    // Both stamps share one update; `reload` runs before the phase change so the bar sees the
    // stamped record.
    store.update(key) { it.copy(offeredAt = now(), updatedAt = now()) }
    reload()
    phase = Phase.Offer
    Analytics.guideOffered(paperKind)
  }

  /**
   * Build a paper's context once per file: `build` runs off the main thread, and a result that
   * arrives after the file changed is ignored.
   */
  fun prepareContext(
    fileId: String,
    readUpToPage: Int? = course?.meta?.readUpToPage,
    lessonAbbreviations: List<AbbreviationDefinition> = lesson?.abbreviationDefinitions() ?: emptyList(),
    build: suspend () -> JSONObject?,
  ) {
    // A call for the file already building or built does nothing, so repeated calls start no
    // second job.
    if (contextFileId == fileId) return
    contextFileId = fileId
    contextJob?.cancel()
    contextJob = scope.launch {
      val built = withContext(Dispatchers.Default) {
        build()?.let { ReadingGuideContext(it, readUpToPage, lessonAbbreviations) }
      }
      // Another file may have taken over while `build` ran; its result must not replace the newer
      // context.
      if (!isActive || contextFileId != fileId) return@launch
      if (built == null) {
        contextFileId = null // a later call may retry; never cache a failure
        return@launch
      }
      if (contextFileId != fileId) return@launch
      context = built
      // The figure label depends on the context's figures, so it is only synced once they exist.
      noteFigureLabel()
      refreshMarks()
    }
  }

  /** Follow the guide's visibility and the open document, preparing the context while both hold. */
  suspend fun followContext(
    fileId: String,
    documentOpen: () -> Boolean,
    onHidden: () -> Unit = {},
    build: suspend () -> JSONObject?,
  ) {
    // Emits again when `isShown` or any snapshot state read by `documentOpen` changes; a plain
    // field read there never re-triggers. Repeated true pairs cost nothing because
    // `prepareContext` skips a known file.
    snapshotFlow { isShown to documentOpen() }.collect { (shown, open) ->
      if (shown && open) prepareContext(fileId, build = build) else onHidden()
    }
  }

  /** Test seam: install a built context synchronously. */
  internal fun setContextForTests(fileId: String, context: ReadingGuideContext) {
    contextFileId = fileId
    this.context = context
    refreshMarks()
  }

  /** Start or resume the pass and show the bar. */
  fun show(via: GuideVia) {
    val key = paperKey ?: return
    val titled = if (plans) title else null
    // An existing title is never overwritten here; only a missing one is filled.
    val change = store.change(key) { current ->
      val withTitle = if (current.title == null && !titled.isNullOrEmpty()) current.copy(title = titled) else current
      ReadingGuide.start(withTitle, now())
    }
    reload()
    report(change.events, via)
    phase = Phase.Step
    refreshMarks()
    // Entering through FIND leaves the habit session alone.
    if (via != GuideVia.FIND) {
      habit?.show(if (via == GuideVia.OFFER) ReadingHabitSession.ShowVia.OFFER else ReadingHabitSession.ShowVia.MENU)
    }
  }

  /** Leave the pass; the habit session is settled first. */
  fun close() {
    // The habit session is settled before the record gets its close stamp.
    habit?.endRecall()
    habit?.continueAfterPlan()
    val key = paperKey
    // Without a paper there is no record to stamp; only the phase and marks change.
    if (key == null) {
      phase = Phase.Hidden
      refreshMarks()
      return
    }
    store.update(key) { it.copy(closedAt = now(), updatedAt = now()) }
    reload()
    phase = Phase.Hidden
    refreshMarks()
  }

  // --- the steps ---------------------------------------------------------------------------------

  /** Advance one pass step; the figure count bounds the figure pass. */
  fun advance() {
    val key = paperKey ?: return
    // Before the context is built the figure count is 0.
    val count = context?.figures?.size ?: 0
    val change = store.change(key) { ReadingGuide.advance(it, count, now()) }
    reload()
    noteFigureLabel()
    // The figure may have changed, so rotation restarts at its first citation.
    citationCursor = 0
    phase = Phase.Step
    report(change.events, GuideVia.MENU)
    refreshMarks()
    touch()
  }

  /** Jump to [toPass]. */
  fun go(toPass: Int) {
    val key = paperKey ?: return
    val change = store.change(key) { ReadingGuide.go(toPass, it, now()) }
    reload()
    noteFigureLabel()
    citationCursor = 0
    phase = Phase.Step
    report(change.events, GuideVia.MENU)
    refreshMarks()
    touch()
  }

  /** Save the summary draft and step on. */
  fun saveSummaryAndAdvance() {
    val key = paperKey ?: return
    val words = summaryDraft
    // A blank draft is saved too, but only a non-blank one is reported.
    store.update(key) { ReadingGuide.setSummary(words, it, now()) }
    if (words.isNotBlank()) Analytics.guideSummaryWritten(paperKind)
    advance()
  }

  /** Follow a guide link on this paper; a recall the habit session shows replaces the bar. */
  fun follow(target: ReadingGuideLink.Target) {
    // Links to another paper are ignored.
    if (target.paperKey != paperKey) return
    if (habit?.follow(target) != ReadingHabitSession.Followed.RECALL) show(GuideVia.MENU)
  }

  fun showRecallIfDue(via: ReadingHabitSignals.RecallVia): Boolean = habit?.showRecallIfDue(via) == true

  /** The next citation of the current figure, rotating through them. */
  fun nextCitation(): ReadingGuideContext.Landing? {
    val citations = currentFigure?.citations?.takeIf { it.isNotEmpty() } ?: return null
    // The modulo also covers a cursor left over from a longer list: with 3 citations and cursor 4
    // this returns index 1 and sets the cursor to 2.
    val landing = citations[citationCursor % citations.size]
    citationCursor = (citationCursor + 1) % citations.size
    return landing
  }

  // --- FIND ---------------------------------------------------------------------

  /** Enter FIND for a field, starting the pass if needed. */
  fun find(field: PaperCardField) {
    val key = paperKey ?: return
    val change = store.change(key) { ReadingGuide.start(it, now()) }
    reload()
    phase = Phase.Finding(field)
    report(change.events, GuideVia.FIND)
    refreshMarks()
    touch()
    // The AI-places tray is offered only on own papers, and not again while it is already open.
    if (aiPlaces == null && paperKind == GuidePaper.OWN) {
      val reason = aiPlacesReason?.invoke()
      if (reason != null) {
        aiPlaces = reason
        Analytics.guideAIPlacesShown(reason)
      }
    }
  }

  /** Leave FIND without recording anything. */
  fun cancelFind() {
    phase = Phase.Step
  }

  /** Return to the bar. */
  fun continueAfterCheck() { phase = Phase.Step }

  /** Check a highlight against a field; a found level is recorded, "cannot tell" never is. */
  fun check(
    annotation: StoredHighlight,
    field: PaperCardField,
    card: PaperCard?,
    context: String? = null,
  ): ReadingGuideCheck.Verdict {
    val paper = this.context?.paper
    // Without the paper's context the verdict is always CannotTell, so nothing is recorded.
    val verdict =
      if (paper != null) ReadingGuideCheck.verdict(field, annotation.text, context, annotation.pageIndex, paper, card)
      else ReadingGuideCheck.Verdict.CannotTell
    Analytics.guideItemChecked(field, GuideOutcome.of(verdict), paperKind, card != null)
    verdict.foundLevel?.let { level -> record(field, annotation.id, level, card != null) }
    phase = Phase.Checked(field, verdict, annotation.id)
    return verdict
  }

  /** Keep the checked highlight unchecked. */
  fun keep(card: Boolean) {
    // Only valid right after a check; the highlight is stored with the UNCHECKED level.
    val checked = phase as? Phase.Checked ?: return
    record(checked.field, checked.annotationID, ReadingGuide.CheckLevel.UNCHECKED, card)
    phase = Phase.Kept(checked.field)
  }

  // --- own words ---------------------------------------------------------------------------

  /** Open the own-words view for a field, resuming the saved words. */
  fun writeOwnWords(field: PaperCardField) {
    ownWordsDraft = state.item(field)?.ownWords.orEmpty()
    phase = Phase.OwnWords(field)
  }

  /** Save the own words, then move on to the comparison. */
  fun saveOwnWords(field: PaperCardField, hasCard: Boolean) {
    val key = paperKey ?: return
    val words = ownWordsDraft
    var saved = false
    // `saved` is set only when `setOwnWords` returns a record; a `null` result stops before
    // analytics and the comparison.
    store.update(key) { ReadingGuide.setOwnWords(words, field, it, now())?.also { saved = true } }
    reload()
    if (!saved) return
    Analytics.guideOwnWordsWritten(field, ReadingGuide.OwnWordsMode.TEXT, paperKind)
    touch()
    compare(field, hasCard)
  }

  /** Record that the field's own words are written by hand. */
  fun chooseHandwriting(field: PaperCardField) {
    val key = paperKey ?: return
    store.update(key) { ReadingGuide.chooseHandwriting(field, it, now()) }
    reload()
    Analytics.guideOwnWordsWritten(field, ReadingGuide.OwnWordsMode.HANDWRITING, paperKind)
    phase = Phase.Handwriting(field)
  }

  /** Enter the comparison; a found field with own words and a card is marked compared. */
  fun compare(field: PaperCardField, hasCard: Boolean) {
    // The comparison view opens even when nothing gets marked below.
    phase = Phase.Compare(field)
    val key = paperKey ?: return
    // Marking needs all three: a card, a found field and written own words.
    if (!hasCard || !state.isFound(field) || state.item(field)?.hasOwnWords != true) return
    var compared = false
    store.update(key) { ReadingGuide.markCompared(field, it, now())?.also { compared = true } }
    reload()
    if (compared) Analytics.guideComparedWithCard(field, paperKind)
  }

  // --- definitions -----------------------------------------------------------------------

  /** Note the current selection, showing its abbreviation's definition if there is one. */
  fun noteSelection(words: String?) {
    val found = words?.let { context?.abbreviations?.definition(it) }
    // Assigning only on change avoids redundant state writes for repeated selections.
    if (found != selectedAbbreviation) selectedAbbreviation = found
  }

  fun definition(selection: String?): AbbreviationDefinition? =
    selection?.let { context?.abbreviations?.definition(it) }

  fun noteDefinitionOpened(via: GuideDefinitionVia) = Analytics.guideDefinitionOpened(via, paperKind)

  // --- quote translation ----------------------------------------

  /** Whether the translator offers a quote, cached per quote. */
  fun offersTranslation(quote: String): Boolean =
    quoteTranslator?.let { offersCache.getOrPut(quote) { it.offers(quote) } } ?: false

  /**
   * Toggle one quote's translation: closing only hides, a kept or pending answer just shows, and
   * otherwise the translator is asked once.
   */
  fun toggleTranslation(quote: String, kind: GuideQuote) {
    if (quote in translatedQuotes) {
      translatedQuotes -= quote
      return
    }
    translatedQuotes += quote
    // A pending or finished answer is only shown again; a failed or missing one is asked anew.
    when (quoteTranslations[quote]) {
      is QuoteTranslation.Done, QuoteTranslation.Pending -> return
      QuoteTranslation.Failed, null -> Unit
    }
    val translator = quoteTranslator ?: return
    // Pending is set before asking, so toggling again while waiting asks nothing.
    quoteTranslations += quote to QuoteTranslation.Pending
    Analytics.guideQuoteTranslated(kind, paperKind)
    val asked = paperKey
    translator.translate(quote) { outcome ->
      if (paperKey != asked) return@translate // the reader left the paper: drop the answer
      when (outcome) {
        is QuoteTranslator.Outcome.Translated -> {
          quoteTranslations += quote to QuoteTranslation.Done(outcome.text)
        }
        QuoteTranslator.Outcome.Failed -> quoteTranslations += quote to QuoteTranslation.Failed
        // A declined quote is both forgotten and closed, so a later toggle asks again.
        QuoteTranslator.Outcome.Declined -> {
          quoteTranslations -= quote
          translatedQuotes -= quote
        }
      }
    }
  }

  /** One quote's translation state. */
  sealed interface QuoteTranslation {
    data object Pending : QuoteTranslation
    data class Done(val text: String) : QuoteTranslation
    data object Failed : QuoteTranslation
  }

  /** The platform's translator: [offers] gates which quotes can be translated. */
  class QuoteTranslator(val offers: (String) -> Boolean, val translate: (String, (Outcome) -> Unit) -> Unit) {
    sealed interface Outcome {
      data class Translated(val text: String) : Outcome
      data object Declined : Outcome
      data object Failed : Outcome
    }
  }

  // --- live marks --------------------------------------------------------------

  /** Whether the bar is in a state where paragraph-role marks may show. */
  private val shownForRoleMarks: Boolean get() =
    phase != Phase.Hidden && phase != Phase.Offer && phase !is Phase.Review && phase != Phase.ReviewDone &&
      (habit?.isActive != true)

  /** Recolour the paper's paragraph roles and show the legend once on first marks. */
  fun refreshMarks() {
    val roles =
      if (ReadingGuide.showsParagraphRoles(state, shownForRoleMarks, markSettings.roleMarksOff())) {
        context?.blockRoles ?: emptyMap()
      } else {
        emptyMap()
      }
    marks.show(roles)
    // The legend follows the marks: no roles, no legend.
    if (roles.isEmpty()) {
      if (showsRoleLegend) showsRoleLegend = false
    } else {
      val shownAt = legendStep
      // The legend goes once the step it was shown on changes.
      if (showsRoleLegend && shownAt != null && shownAt != state.step) showsRoleLegend = false
      else if (!showsRoleLegend && shownAt == null && !markSettings.legendSeen()) {
        // The seen flag is set as the legend appears, so it shows once per device, not once per
        // paper.
        markSettings.markLegendSeen()
        // `legendStep` stays set after the legend hides, so it never returns in this session.
        legendStep = state.step
        showsRoleLegend = true
      }
    }
  }

  // --- internals ----------------------------------------------------------------------------------

  /** Write one found field and report the events it causes. */
  private fun record(field: PaperCardField, annotationID: String, level: ReadingGuide.CheckLevel, card: Boolean) {
    val key = paperKey ?: return
    // Unlike `report`, this path handles FoundItem and Read, and tags Started with FIND.
    val change = store.change(key) { ReadingGuide.recordFound(field, annotationID, level, it, now()) }
    reload()
    for (event in change.events) {
      when (event) {
        is ReadingGuide.Event.FoundItem -> Analytics.guideItemFound(event.field, event.level, paperKind, card)
        ReadingGuide.Event.Read -> {
          justRead = true
          Analytics.guidePaperRead(paperKind, card)
          // The habit session gets the read time in epoch milliseconds.
          habit?.paperRead(now().toEpochMilli())
        }
        ReadingGuide.Event.Started -> Analytics.guideStarted(paperKind, GuideVia.FIND)
        is ReadingGuide.Event.PassCompleted -> Analytics.guidePassCompleted(event.pass, paperKind)
      }
    }
    refreshMarks()
    touch()
  }

  /** Drop found items whose annotations no longer exist. */
  fun forgetMissing(liveAnnotationIDs: Set<String>) {
    val key = paperKey ?: return
    // Nothing found means nothing can be missing, so no store write happens.
    if (state.found.isEmpty()) return
    val before = state
    store.update(key) { ReadingGuide.forgetMissing(it, liveAnnotationIDs, now()) }
    reload()
    // Compared by value, so marks refresh only when the record really changed.
    if (state != before) refreshMarks()
  }

  fun chooseAIPlace(choice: ReadingGuideAIPlaces.Way) {
    if (aiPlaces == null) return
    aiPlaces = null
    Analytics.guideAIPlaceChosen(choice)
  }

  /** Keep the record's figure label in step with the figure pass. */
  fun noteFigureLabel() {
    val key = paperKey ?: return
    // The figure label is kept on the record only when plans are on.
    if (!plans) return
    // When the current figure can't be resolved, such as before the context is built, the stored
    // label is kept.
    val label = if (state.step == ReadingGuide.Step.FIGURE_LINKS) (currentFigure?.label ?: state.figureLabel) else null
    if (label == state.figureLabel) return
    store.update(key) { it.copy(figureLabel = label) }
    reload()
  }

  fun sectionLanding(canon: SectionExtractor.Canon): ReadingGuideContext.Landing? = context?.landing(canon)

  // --- lesson ---------------------------------------------------------------------------------

  /** The lesson's note for a step, matched by the step's wire name. */
  fun lessonNote(step: ReadingGuide.Step): String? {
    val wire = step.wire
    // Steps are matched by wire name rather than by identity; the first match wins.
    return lesson?.notes?.entries?.firstOrNull { it.key.wire == wire }?.value
  }

  val lessonAbout: String? get() = lesson?.about

  val reviewItems: List<CourseLesson.ReviewItem> get() = lesson?.review ?: emptyList()

  // --- review ---------------------------------------------------------------------------------

  /** The saved review, if this paper was reviewed before. */
  val reviewRecord: CourseReviewRecord? get() = CourseReviewRecord.fromJson(state.extra(REVIEW_KEY) as? JSONObject)

  /** A sample paper that is read and has review items offers the review. */
  val offersReview: Boolean get() =
    paperKind == GuidePaper.SAMPLE && state.isRead && reviewItems.isNotEmpty()

  fun startReview() {
    if (!offersReview) return
    reviewAnswers = emptyList()
    phase = Phase.Review(0)
    refreshMarks()
  }

  /** Answer the current question once. */
  fun chooseReview(choice: Int) {
    val review = phase as? Phase.Review ?: return
    // The answer list's length is the number of the next unanswered question, so each question
    // takes one answer.
    if (reviewAnswers.size != review.index) return // already answered this one
    val item = reviewItems.getOrNull(review.index) ?: return
    // A choice outside the item's choices is ignored.
    if (choice !in item.choices.indices) return
    reviewAnswers = reviewAnswers + choice
  }

  val reviewAnswered: Boolean get() {
    val review = phase as? Phase.Review ?: return false
    return reviewAnswers.size > review.index
  }

  /** Step to the next question, or save the review and report its result. */
  fun nextReview() {
    val review = phase as? Phase.Review ?: return
    if (!reviewAnswered) return
    // With 3 items, indexes 0 and 1 step on; answering index 2 saves the review.
    if (review.index + 1 < reviewItems.size) {
      phase = Phase.Review(review.index + 1)
      return
    }
    val answers = reviewAnswers
    val matched = CourseReview.matched(answers, reviewItems)
    val key = paperKey
    // With no paper in play nothing is saved, but the course signal is still sent.
    if (key != null) {
      // One instant serves both the review's timestamp and `updatedAt`.
      val at = now()
      store.update(key) {
        it.withExtra(REVIEW_KEY, CourseReviewRecord(answers, matched, at.toEpochMilli()).toJson())
          .copy(updatedAt = at)
      }
      reload()
    }
    courseSignals.reviewDone(course?.meta?.courseField, matched, reviewItems.size)
    phase = Phase.ReviewDone
  }

  fun endReview() {
    phase = Phase.Step
    refreshMarks()
  }

  /** The saved score, else the live one. */
  val reviewMatched: Int get() = reviewRecord?.matched ?: CourseReview.matched(reviewAnswers, reviewItems)

  private fun touch() {
    habit?.noteActivity()
  }

  private fun reload() {
    val k = paperKey ?: return
    // A missing record reads as a fresh State rather than keeping the previous paper's.
    state = store.state(k) ?: ReadingGuide.State()
    habit?.reload()
  }

  private fun report(events: List<ReadingGuide.Event>, via: GuideVia) {
    // FoundItem and Read are handled only in `record`.
    for (event in events) when (event) {
      ReadingGuide.Event.Started -> Analytics.guideStarted(paperKind, via)
      is ReadingGuide.Event.PassCompleted -> Analytics.guidePassCompleted(event.pass, paperKind)
      is ReadingGuide.Event.FoundItem -> Unit
      ReadingGuide.Event.Read -> Unit
    }
  }

  // --- phases ---------------------------------------------

  sealed interface Phase {
    data object Hidden : Phase
    data object Offer : Phase
    data object Step : Phase
    data class Finding(val field: PaperCardField) : Phase
    data class Checked(val field: PaperCardField, val verdict: ReadingGuideCheck.Verdict, val annotationID: String) : Phase
    /** A checked highlight kept without a found level. */
    data class Kept(val field: PaperCardField) : Phase
    data class OwnWords(val field: PaperCardField) : Phase // the writing surface
    data class Handwriting(val field: PaperCardField) : Phase
    data class Compare(val field: PaperCardField) : Phase
    /** The review question being answered. */
    data class Review(val index: Int) : Phase
    data object ReviewDone : Phase
  }

  companion object {
    /** The review's key in the record's extras. */
    const val REVIEW_KEY = "review"
  }

  /** The device-local mark settings, read through to [ReadingGuidePrefs] by default. */
  class MarkSettings(
    val roleMarksOff: () -> Boolean = { ReadingGuidePrefs.roleMarksOff },
    val legendSeen: () -> Boolean = { ReadingGuidePrefs.roleLegendSeen },
    val markLegendSeen: () -> Unit = { ReadingGuidePrefs.roleLegendSeen = true },
  )
}
