package com.bradania.zotero.reader.citation

import android.content.Context
import android.graphics.Matrix
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.ReaderStructure
import com.bradania.zotero.reading.citation.CitationAst
import com.bradania.zotero.reading.citation.CitationMention
import com.bradania.zotero.reading.citation.ReferenceCitationPresentation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Citation state for the open document: the parsed [ast] + the per-page mention
 * index + the active popover.
 */
class ReaderCitations(
    private val scope: CoroutineScope,
    private val structure: ReaderStructure,
    private val appContext: Context?,
    /** The open document's `file_id`, handed to the reference presentation. */
    val currentFileId: String,
) {
    var ast: CitationAst? by mutableStateOf(null)
        private set
    private var byPage: Map<Int, List<CitationMention>> = emptyMap()
    private var loadJob: Job? = null
    var popover: CitationPopover? by mutableStateOf(null)
        private set

    fun load(onReady: () -> Unit) {
        // A load that is running or has finished makes this a no-op. A null AST ends the job
        // without setting ast or calling onReady, so a later call tries again.
        if (ast != null || loadJob?.isActive == true) return
        loadJob = scope.launch {
            val a = structure.citationAst() ?: return@launch
            // Group off the main thread.
            byPage = withContext(Dispatchers.Default) { CitationOverlay.byPage(a.mentions) }
            // byPage is set before ast, so anything reacting to the ast state change already finds
            // the page index filled.
            ast = a
            onReady()
        }
    }

    /** Citation boxes for [pages], placed with their per-page [pageToView] matrices. */
    fun boxes(pages: List<Int>, pageToView: Map<Int, Matrix>): List<CitationBox> =
        CitationOverlay.boxesFor(byPage, pages, pageToView)

    /** Open the pop-out for [box], offset by (`viewLeft`,`viewTop`); the anchor is the
     * tapped box in view coords. */
    fun tap(box: CitationBox, viewLeft: Int, viewTop: Int) {
        val anchor = PopoverAnchor(
            viewLeft + box.left, viewTop + box.top, viewLeft + box.right, viewTop + box.bottom,
        )
        // With no AST loaded, the tap changes nothing. A caption or note whose target is missing
        // yields null, which closes any open popover.
        popover = popoverFor(box.mention, anchor, ast ?: return)
        // Only reference cards are counted, not figure or footnote cards.
        if (popover is CitationPopover.Reference) {
            Analytics.featureUsed(Analytics.Feature.CITATION_CARD, surface = Analytics.Surface.PDF)
        }
    }

    fun dismiss() {
        popover = null
    }

    /** The expanded card for a [label] (or a specific bibliography block when the
     * mention resolved to one): bibliography match + the library's documents. */
    suspend fun presentation(
        label: String?,
        targetBlockId: String? = null,
    ): ReferenceCitationPresentation {
        // Before load completes, this fetches the AST directly and does not store it in ast.
        val a = ast ?: structure.citationAst() ?: return ReferenceCitationPresentation()
        val documents = appContext?.let { CitationLibrary.documents(it) } ?: emptyList()
        // A mention resolved to a block pins that exact block; otherwise every
        // reference mention with the same label contributes its block.
        val keys = if (targetBlockId != null) {
            setOf(targetBlockId)
        } else {
            // A null label matches only mentions whose label is also null.
            a.referenceMentions.filter { it.label == label }.mapTo(HashSet()) { it.targetBlockId }
        }
        // Build the presentation off the main thread.
        return withContext(Dispatchers.Default) {
            ReferenceCitationPresentation.make(label.orEmpty(), a.bibliography, documents, currentFileId, keys)
        }
    }

    companion object {
        /** The pop-out to show for a tapped [mention]: a reference opens the card; a
         * caption/footnote opens the figure card (with its zero-based page). Null when
         * the caption/note target is missing. */
        internal fun popoverFor(
            mention: CitationMention,
            anchor: PopoverAnchor,
            ast: CitationAst,
        ): CitationPopover? = when (mention.kind) {
            CitationMention.Kind.REFERENCE ->
                CitationPopover.Reference(mention.label, anchor, mention.targetBlockId)
            CitationMention.Kind.CAPTION -> ast.captions[mention.targetBlockId]?.let {
                // The AST page is one-based and the popover wants zero-based, so page 3 becomes 2.
                // A null page stays null.
                CitationPopover.Figure(mention.label, anchor, mention.targetBlockId, it.text, it.page?.minus(1), it.top)
            }
            CitationMention.Kind.FOOTNOTE -> ast.notes[mention.targetBlockId]?.let {
                CitationPopover.Figure(mention.label, anchor, mention.targetBlockId, it.text, it.page?.minus(1), it.top, true)
            }
        }
    }
}
