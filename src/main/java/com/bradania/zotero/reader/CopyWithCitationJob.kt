package com.bradania.zotero.reader

import android.content.Context
import com.bradania.zotero.R
import com.bradania.zotero.cite.CitationSources
import com.bradania.zotero.cite.styles.CitationStyle
import com.bradania.zotero.observability.DiagnosticLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The full "copy with citation" flow for one [CopyWithCitation]:
 * look up the open paper's own entry (best-effort), render the
 * quote's citation, clipboard it.
 *
 * Cross-cut behaviors:
 *
 *   - Sources are fetched through `CitationSources.current` with a
 *     4s bound.
 *   - Item lookup is `runCatching`-shielded: a failed lookup only
 *     leaves the citation without the paper's own entry.
 *   - `CancellationException` propagates so we never write a
 *     clipboard entry after the job was cancelled.
 */
internal class CopyWithCitationJob(
    private val context: Context,
    private val controller: ReaderController,
    private val passage: QuotedPassage,
    private val style: CitationStyle,
) {
    suspend fun run() {
        // Item lookup and citation rendering run on IO; any failure
        // other than cancellation falls back to a page-attributed copy.
        val result = runCatching {
            // runCatching also catches the CancellationException raised on cancellation; onFailure
            // rethrows it, so a cancelled job writes no clipboard entry.
            withContext(Dispatchers.IO) {
                // A failed item lookup must never block the
                // copy itself.
                val paper = runCatching { controller.citedPaper() }.getOrNull()
                // Sources go in as a lambda bounded at 4_000 ms, and it runs only if make invokes
                // it.
                CopyWithCitation.make(
                    passage,
                    style,
                    paper,
                    source = { CitationSources.current(context, 4_000) },
                )
            }
        }
        // The clipboard write and the notice run after withContext returns, on the caller's
        // dispatcher rather than IO.
        result.onSuccess { made ->
            CopyWithCitation.write(context, made.clip)
            controller.showNotice(
                when (val o = made.outcome) {
                    is CopyWithCitation.Outcome.Cited -> context.getString(
                        R.string.cite_done_with_citation, o.style.displayName)
                    CopyWithCitation.Outcome.NoLibrary ->
                        context.getString(R.string.cite_citation_no_library)
                }
            )
        }.onFailure { e ->
            if (e is CancellationException) throw e
            // Only the exception's class name is logged, never its message.
            DiagnosticLog.record(
                "citation",
                "copy with citation failed: ${e.javaClass.simpleName}",
            )
            // The quote still reaches the clipboard, just
            // page-attributed: a failed citation must never
            // cost the user their highlight.
            CopyWithCitation.write(context, CopyWithCitation.Clip.withPage(passage))
        }
    }
}
