package com.bradania.zotero.reader

import android.content.Context

import com.bradania.zotero.cite.CitationCopy
import com.bradania.zotero.observability.Analytics

/**
 * Copies a citation of the open paper and reports the outcome through
 * [ReaderController.showNotice]. Does nothing when the paper cannot be resolved.
 */
class CopyCitationAction(private val context: Context, private val kind: CitationCopy.Kind, private val messages: CitationCopy.Messages, private val controller: ReaderController) {
    suspend operator fun invoke() {
        // Any failure resolving the paper ends the action silently, with no notice and no
        // analytics.
        val paper = runCatching {
            controller.citedPaper()
        }.getOrNull() ?: return
        val syncContext = controller.syncContext
        // Without a sync context, the client passed is null.
        val result = CitationCopy.copy(context, kind, paper, messages, syncContext?.let {
            it.client
        }) { controller.showNotice(it, true) }
        controller.showNotice(result.message)
        // Any kind other than BIBTEX is reported as COPY_CITATION_KEY.
        Analytics.featureUsed(if (kind == CitationCopy.Kind.BIBTEX) Analytics.Feature.COPY_BIBTEX else Analytics.Feature.COPY_CITATION_KEY, Analytics.Via.MENU, if (controller.readingMode) Analytics.Surface.READING else Analytics.Surface.PDF)
    }
}
