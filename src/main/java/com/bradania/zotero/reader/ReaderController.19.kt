package com.bradania.zotero.reader

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.ai.AndroidOnDeviceAI
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationKind
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.cite.CitationCopy
import com.bradania.zotero.cite.CitationStylePreference
import com.bradania.zotero.cite.CitedPaper
import com.bradania.zotero.cite.CitedPapers
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reading.ReadingTranslationGate
import com.bradania.zotero.reading.guide.ReadingGuide
import com.bradania.zotero.reading.guide.ReadingGuideAIPlaces
import com.bradania.zotero.reading.guide.ReadingGuidePrefs
import com.bradania.zotero.reading.guide.ReadingGuideSession
import com.bradania.zotero.translation.SelectionTranslationState
import com.bradania.zotero.translation.TranslationModelStore
import com.bradania.zotero.translation.TranslationSourceLanguage
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReaderController(
    internal val pdfFile: File?,
    private val paper: OpenPaper? = null,
    private val appContext: Context? = null,
    private val mirror: Boolean = false,
    private val scope: CoroutineScope,
    internal val syncContext: ZoteroSyncContext? = null,
    internal val annotations: AnnotationDocModel,
    private val selectionTranslation: SelectionTranslation,
    private val readingGuide: ReadingGuideSession? = null,
    internal val noticeLine: ReaderNoticeLine,
) : NotesFolderSync.Source {

    /**
     * Lets the reading guide offer and run the translation of a quoted
     * passage. Null without a context.
     */
    internal fun guideQuoteTranslator(): ReadingGuideSession.QuoteTranslator? {
        val context = appContext ?: return null
        return ReadingGuideSession.QuoteTranslator(
            { quote ->
                val paperLanguage = readingGuide?.context?.paperLanguage ?: "en"
                ReadingGuide.offersQuoteTranslation(
                    ReadingTranslationGate.missing(context) == null,
                    TranslationTarget.translating?.code,
                    TranslationSourceLanguage.detect(quote, paperLanguage),
                )
            },
            { quote, done ->
                val target = TranslationTarget.translating
                val answer = ReadingTranslationGate.ask(context, paper).selectionAnswer
                // A missing target or any answer other than START ends in Declined, so done is
                // always called.
                if (target != null && answer == SelectionTranslationState.Answer.START) {
                    scope.launch { translateGuideQuote(done, context, quote, target) }
                } else {
                    done(ReadingGuideSession.QuoteTranslator.Outcome.Declined)
                }
            },
        )
    }

    /**
     * Why the guide should explain where its AI runs, or null when there is
     * nothing to show. Returning a reason marks it as shown.
     */
    internal fun guideAIPlacesReason(): ReadingGuideAIPlaces.Reason? {
        val context = appContext ?: return null
        val reason = ReadingGuideAIPlaces.reason(
            sample = paper?.isSample == true,
            mainland = OwnKey.live?.isMainland == true,
            onDevice = AndroidOnDeviceAI.status(context),
            localModelRuns = TranslationModelStore.modelRuns(context, false),
            ownKeyOffered = OwnKey.live?.isOffered == true,
            alreadyShown = ReadingGuidePrefs.aiPlacesShown,
        )
        // The flag is set only when a reason comes back, so a null result leaves later calls free
        // to show it.
        if (reason != null) {
            ReadingGuidePrefs.aiPlacesShown = true
        }
        return reason
    }

    fun translateSelection(surface: Analytics.Surface = Analytics.Surface.PDF) {
        val text = copyablePassage?.text ?: return
        translateSelectionText(text, surface)
    }

    fun translateSelectionText(text: String, surface: Analytics.Surface) {
        // The feature is recorded only when the ask reports true.
        if (selectionTranslation.ask(paper, text)) {
            Analytics.featureUsed(Analytics.Feature.TRANSLATE, Analytics.Via.BUTTON, surface)
        }
    }

    /**
     * The passage to copy: exactly what Translate reads, from the drawn
     * selection or else the selected highlight. Null when there is nothing
     * readable.
     */
    val copyablePassage: QuotedPassage? get() {
        val drawn = selection
        if (drawn != null) {
            // A blank drawn selection returns null and does not fall back to the selected
            // highlight.
            val text = drawn.text.takeIf { it.isNotBlank() } ?: return null
            return QuotedPassage(text, listOf(drawn.pageIndex), pageLabels)
        }
        // The selected highlight is read only when no selection is drawn.
        val id = selectedHighlightId ?: return null
        return markupPassage(id)
    }

    /** The stored highlight behind [id] as a quoted passage. */
    fun markupPassage(id: String): QuotedPassage? = QuotedPassage.ofMarkup(
        annotations.highlights.filter { it.id == id }, pageLabels)

    /** Records the use, then copies [passage] with a citation in the current style. */
    fun copyWithCitation(passage: QuotedPassage, surface: Analytics.Surface,
                         via: Analytics.Via = Analytics.Via.BUTTON) {
        // The use is recorded before the context check, so it is counted even when no copy
        // follows.
        Analytics.featureUsed(Analytics.Feature.COPY_CITATION, via, surface)
        val context = appContext ?: return
        val style = CitationStylePreference.current
        // The style is read at tap time, so a change made while the job runs does not affect this
        // copy.
        scope.launch { copyWithCitationJob(context, this@ReaderController, passage, style) }
    }

    /** A copy with its page: marks the hint as used and records the feature. */
    fun noteCopiedWithPage(surface: Analytics.Surface, via: Analytics.Via = Analytics.Via.BUTTON) {
        HintCenter.featureUsed(HintId.COPY_WITH_PAGE)
        Analytics.featureUsed(Analytics.Feature.COPY_WITH_PAGE, via, surface)
    }

    /** A plain copy: offers the copy-with-page hint. */
    fun noteCopiedPlain() {
        HintCenter.offer(HintId.COPY_WITH_PAGE)
    }

    /** The status line's current text, held by [noticeLine]. */
    val notice: String get() = noticeLine.text

    /**
     * Goes through the single status-line writer as a non-lasting notice.
     */
    fun announce(text: String) = showNotice(text)

    /** Shows the language-data prompt on the status line. */
    fun announceLanguageData(text: String, source: String, target: String) =
        noticeLine.showLanguageData(text, source, target)

    /** Withdraws the language-data prompt. */
    fun withdrawLanguageData() = noticeLine.withdrawLanguageData()

    /** The one writer for the status line. */
    internal fun showNotice(text: String, lasting: Boolean = false) = noticeLine.show(text, lasting)

    internal suspend fun citedPaper(): CitedPaper? {
        val context = appContext ?: return null
        val file = pdfFile ?: return null
        // The title falls back to the file's base name, so "smith2020.pdf" gives "smith2020".
        return CitedPapers.ofOpen(
            context, file,
            paper?.title ?: file.nameWithoutExtension,
            paper,
            syncContext?.documentId,
            syncContext?.groupId,
        )
    }

    fun copyCitation(kind: CitationCopy.Kind, messages: CitationCopy.Messages) {
        val context = appContext ?: return
        scope.launch { copyCitationJob(context, kind, messages, this@ReaderController) }
    }

    /**
     * Labels start empty and can only be replaced from inside this class.
     */
    var pageLabels: PageLabels by mutableStateOf(PageLabels(emptyList()))
        private set

    val copyableCitation: String? get() = copyablePassage?.withPage

    private var annotationsLoaded = false

    override fun notesSnapshot(): NotesFolderSync.Snapshot? {
        // A mirror never supplies a snapshot, and neither does a controller whose annotations have
        // not loaded yet, because its highlight list could still be incomplete.
        if (mirror || !annotationsLoaded) return null
        val file = pdfFile ?: return null
        return NotesFolderSync.Snapshot(
            file,
            paper?.title ?: file.nameWithoutExtension,
            paper,
            syncContext?.documentId,
            syncContext?.groupId,
            annotations.highlights,
            pageLabels,
        )
    }

    fun cancelStickyEdit() = setStickyEdit(null)

    fun confirmStickyEdit(text: String) {
        val (id, initial) = stickyEdit ?: return
        // Unchanged text closes the editor without passing the gate or saving, so a no-op edit
        // never spends a gated action.
        if (text == initial) { setStickyEdit(null); return }
        // The gated action follows the annotation's kind
        val verb = when (kindOf(id)) {
            "text" -> GatedAction.EDIT_FREE_TEXT
            in AnnotationKind.BODY_IN_TEXT -> GatedAction.EDIT_STICKY
            else -> GatedAction.EDIT_COMMENT
        }
        // A refused gate returns with the edit still open, so the typed text is not lost.
        if (!gate(verb)) return
        // A blank body is not saved for kinds whose body is their text
        if (text.isBlank() && kindOf(id) in AnnotationKind.BODY_IN_TEXT) {
            setStickyEdit(null); return
        }
        // The editor closes before the save starts. The save runs later on the scope, and
        // afterAnnotationEdit follows updateText in the same coroutine.
        setStickyEdit(null)
        scope.launch { annotations.updateText(id, text); afterAnnotationEdit() }
    }

}
