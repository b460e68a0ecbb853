package com.bradania.zotero.reader

import android.content.Context
import com.bradania.zotero.ai.AndroidPaperCards
import com.bradania.zotero.ai.PaperCard
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.reading.guide.ReadingGuideContext
import com.bradania.zotero.reading.guide.ReadingGuideFind
import com.bradania.zotero.reading.guide.ReadingGuideSession
import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ReaderController(
    private val paper: OpenPaper?,
    private val appContext: Context?,
    private val scope: CoroutineScope,
    private val annotations: AnnotationDocModel,
    val readingFileId: String,
    private val structure: ReaderStructure,
    private val markupPress: Mutex,
    internal val selectionTranslation: SelectionTranslation,
    internal val readingGuide: ReadingGuideSession,
    internal val guideFind: ReadingGuideFind,
) : NotesFolderSync.Source {

    /** A guide landing waiting for the reading view to reveal it. */
    class ReadingRevealRequest(val target: ReaderTarget, val serial: Int)
    private var guideRevealSerial = 0

    /** Marks a reading-mode selection as one gesture. Holding [markupPress] across
     *  consult-write-attach keeps each answer about repeated markup true at the moment it
     *  takes effect; a selection that is already marked writes nothing. */
    fun markReadingSelection(kind: String, markups: List<ReadingMarkup>) {
        // Empty input or a refused paid edit returns before any coroutine or lock is taken.
        if (markups.isEmpty() || !requirePaidEdit()) return
        scope.launch {
            markupPress.withLock {
                val positions = markups.flatMap { it.positions }
                when (val decision = answerRepeatedMarkup(kind, positions)) {
                    // An existing mark writes nothing and skips the after-edit step entirely.
                    MarkupRepeat.Decision.AlreadyMarked -> return@withLock
                    MarkupRepeat.Decision.Create -> {
                        writeReadingMarkups(kind, markups)
                        afterAnnotationEdit()
                    }
                    is MarkupRepeat.Decision.Remove, is MarkupRepeat.Decision.Recolor ->
                        afterAnnotationEdit()
                }
            }
        }
    }

    /** Deletes an annotation behind the gate, first dropping its selection and sticky panel. */
    fun deleteAnnotation(id: String, fromReadingMode: Boolean = false) {
        if (!gate(if (fromReadingMode) GatedAction.READING_MODE_DELETE else GatedAction.DELETE_ANNOTATION)) return
        // The selection and panel are dropped at once, before the deletion is launched, so neither
        // keeps pointing at the removed id.
        if (selectedHighlightId == id) clearHighlightSelection()
        closeStickyPanel(id)
        scope.launch {
            annotations.delete(id)
            afterAnnotationEdit()
        }
    }

    /** Recolor an annotation with a palette entry; an unknown index changes nothing. */
    fun setAnnotationColor(id: String, paletteIndex: Int, fromReadingMode: Boolean = false) {
        // The palette lookup runs before the gate, so an unknown index returns without checking
        // the gate.
        val rgb = ReaderPalette.rgb(paletteIndex) ?: return
        if (!gate(if (fromReadingMode) GatedAction.READING_MODE_RECOLOR else GatedAction.RECOLOR_ANNOTATION)) return
        scope.launch {
            annotations.setColor(id, rgb)
            afterAnnotationEdit()
        }
    }

    /** Text under the active selection or the open highlight, as a clipboard would expect. */
    fun getCopyableText(): String? =
        selection?.text?.takeIf { it.isNotBlank() } ?: selectedHighlightText?.takeIf { it.isNotBlank() }

    /** Lands on a guide-chosen source: in reading mode it becomes a reveal request for the
     *  reading view, otherwise the target is revealed directly. */
    fun landOnGuide(landing: ReadingGuideContext.Landing, annotationId: String? = null) {
        val target = ReaderTarget(
            page = landing.page,
            mode = if (readingMode) NoteSource.Mode.READING else NoteSource.Mode.PDF,
            annotationId = annotationId,
            blockId = landing.blockId,
            null,
            quote = landing.quote,
        )
        if (readingMode) {
            // The serial grows with every reading-mode landing, starting at 1, so landing twice on
            // the same target still gives a distinct request.
            readingReveal = ReadingRevealRequest(target, ++guideRevealSerial)
        } else {
            scope.launch { revealTarget(target) }
        }
    }

    /** The document structure as JSON, or null when it can't be read or parsed. */
    internal suspend fun guideAst(): JSONObject? {
        val bytes = try {
            structure.astBytes()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the broad catch below never swallows it; any other
            // failure to read counts as no structure.
            throw e
        } catch (e: Throwable) {
            null
        } ?: return null
        // Malformed UTF-8 is decoded with replacement characters; only a JSON parse failure yields
        // null.
        return runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
    }

    /** The open paper's locally stored card for guide context. Sample papers, and editions
     *  that don't keep cards for own PDFs, give none. */
    internal fun guideCard(): PaperCard? {
        val ctx = appContext ?: return null
        // A null paper counts as not a sample here.
        return if (BradaniaEdition.current.keepsCardsForOwnPDFs && paper?.isSample != true) {
            // A failing local store gives no card rather than an error.
            runCatching { AndroidPaperCards.localStore(ctx).card(readingFileId)?.card }.getOrNull()
        } else null
    }

    companion object
}
