package com.bradania.zotero.reader

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.bradania.zotero.cite.CitedPaper
import com.bradania.zotero.cite.citeRequest
import com.bradania.zotero.cite.styles.CitationFormatSource
import com.bradania.zotero.cite.styles.CitationQuote
import com.bradania.zotero.cite.styles.CitationStyle
import com.bradania.zotero.cite.styles.CiteRequest
import com.bradania.zotero.cite.styles.DeviceCitationSource
import com.bradania.zotero.cite.styles.StyledText
import java.util.concurrent.CancellationException

/**
 * Builds what copy-with-citation puts on the clipboard for a passage, and writes it there.
 */
object CopyWithCitation {

    /** A clipboard payload: the plain-text body plus the optional formatted HTML twin. */
    data class Clip(val plain: String, val html: String?) {
        companion object {
            /** No citation available: just the passage and its page. */
            fun withPage(passage: QuotedPassage): Clip = Clip(passage.withPage, html = null)
        }
    }

    /** What produced [Result.clip], so the caller can word its confirmation. */
    sealed interface Outcome {
        data class Cited(val style: CitationStyle) : Outcome
        /** No library citation (a local file or no paper), so just the paragraph and page. */
        data object NoLibrary : Outcome
    }

    data class Result(val clip: Clip, val outcome: Outcome)

    /**
     * Builds the clip for [passage]. A library paper pulls its reference from [source];
     * a local file or no [paper] falls back to the plain paragraph + page. A source
     * failure degrades to the device-only string rather than dropping the copy.
     *
     * @param source resolved only when a citation is needed.
     * @param request builds the citation request for [paper]; defaults to its
     *   [citeRequest].
     */
    suspend fun make(
        passage: QuotedPassage,
        style: CitationStyle,
        paper: CitedPaper?,
        source: () -> CitationFormatSource,
        request: (CitedPaper) -> CiteRequest = { it.citeRequest() },
    ): Result {
        // A local file or no paper returns here before source() is ever invoked, so a source that
        // is costly to resolve is not touched for plain copies.
        if (paper == null || paper.isLocal) {
            return Result(Clip.withPage(passage), Outcome.NoLibrary)
        }
        // Built once and reused by both the library source and the device fallback, so the lookup
        // by resultKey below matches whichever one answered.
        val req = request(paper)
        // source() is called inside the try, so a failure while resolving the source also falls
        // back to the device string.
        val formatted = try {
            source().references(listOf(req), style)
        } catch (e: CancellationException) {
            // Cancellation must unwind, never fall back to the device-only string.
            throw e
        } catch (e: Exception) {
            DeviceCitationSource.format(listOf(req), style)
        }
        // Both sources are read by the same req.resultKey, so they must key their output the same
        // way.
        val composed = CitationQuote.compose(passage.text, passage.locator, formatted[req.resultKey], style)
        return Result(clip(composed), Outcome.Cited(style))
    }

    /**
     * The [Clip] for a composed citation. The plain text is always [StyledText.plain]
     * verbatim; HTML is added only when some run is italic, bold or superscript.
     */
    fun clip(text: StyledText): Clip {
        // Plain-only runs give no HTML, so the clipboard then holds plain text alone.
        val rich = text.runs.any { it.italic || it.bold || it.superscript }
        // Line breaks become `<br>` in the HTML body.
        return Clip(text.plain, if (rich) text.html.replace("\n", "<br>") else null)
    }

    /**
     * Writes [clip] to the clipboard: HTML as the rich body with the plain text as its
     * plain-text twin when there is HTML, otherwise plain text alone.
     */
    fun write(context: Context, clip: Clip) {
        // The HTML clip still carries the plain text, so apps that cannot paste HTML get the same
        // words.
        val data = clip.html?.let { ClipData.newHtmlText("Bradania", clip.plain, it) }
            ?: ClipData.newPlainText("Bradania", clip.plain)
        // With no clipboard service nothing is written and no error is raised.
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(data)
    }
}
