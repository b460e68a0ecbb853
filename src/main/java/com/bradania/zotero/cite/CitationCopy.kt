package com.bradania.zotero.cite

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.export.NotesFolder
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The single "copy the BibTeX / copy the citation key" action.
 *
 * Only a Pro reader with a signed-in account gets a missing BibTeX entry
 * fetched; anyone else gets whatever is already cached, or the basic entry
 * in its place. The citation key copies with no gate.
 *
 * Does not show a result of its own: [Result] hands back what the caller
 * needs to confirm the copy on its own surface.
 */
object CitationCopy {

    enum class Kind { BIBTEX, KEY }

    /**
     * What this call has to say back about itself.
     */
    class Result(
        /** The text now on the clipboard — for a caller labelling what copied. */
        val text: String,
        /** Whether it was the full BibTeX that was actually written, or the fallback in its place. */
        val complete: Boolean,
        /** The localized confirmation line. */
        val message: String,
    )

    class Messages(
        /** Shown while a BibTeX fetch is actually happening. */
        val busy: String,
        /** The confirmation line for a complete BibTeX entry. */
        val bibTeX: String,
        /** The confirmation line for the fallback entry this write is actually placing. */
        val bibTeXBasic: String,
        /** The confirmation line for a copied citation key. */
        val key: (key: String) -> String,
    )

    /**
     * Copies [paper]'s BibTeX or citation key onto the clipboard and
     * returns what now lives there, for the caller to confirm however fits
     * its surface.
     *
     * [client] is passed on to [PaperBibliography.ensure].
     *
     * [onBusy] fires once, before [PaperBibliography.ensure] is called — and
     * only for a Pro, signed-in reader whose paper is neither local nor
     * already cached.
     */
    suspend fun copy(
        context: Context,
        kind: Kind,
        paper: CitedPaper,
        messages: Messages,
        client: ZoteroClient? = null,
        onBusy: (String) -> Unit = {},
    ): Result {
        // Fetching a missing entry needs both Pro and a signed-in account.
        val proAndSignedIn = BillingStore.entitlements.isUnlocked && AccountStore.activeId != null
        // A local paper always counts as complete with no lookup; a reader without Pro or a
        // signed-in account only checks the cache and never fetches.
        val complete = if (paper.isLocal) true else if (!proAndSignedIn) {
            withContext(Dispatchers.IO) {
                PaperBibliography.cached(paper) != null
            }
        } else {
            val cached = withContext(Dispatchers.IO) {
                PaperBibliography.cached(paper) != null
            }
            // Only a cache miss has anything to wait on.
            if (!cached) onBusy(messages.busy)
            // Short-circuits, so ensure runs only on a cache miss, and its Boolean becomes
            // complete; false leads to the basic BibTeX message below.
            cached || PaperBibliography.ensure(paper, client = client)
        }
        val text = withContext(Dispatchers.IO) {
            copiedText(kind, paper)
        }
        // A null ClipboardManager skips the write without error, yet the Result is still returned
        // with the text as if it were copied.
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
            ClipData.newPlainText(if (kind == Kind.BIBTEX) "BibTeX" else "Citation key", text),
        )
        val message = when (kind) {
            // complete only chooses between the two BibTeX lines; a key copy always reports
            // through the key lambda with the copied text.
            Kind.BIBTEX -> if (complete) messages.bibTeX else messages.bibTeXBasic
            Kind.KEY -> messages.key(text)
        }
        // Runs after every copy of either kind: with the notes folder on it records the feature as
        // used, otherwise it offers the hint.
        if (NotesFolder.isOn) HintCenter.featureUsed(HintId.NOTES_FOLDER) else HintCenter.offer(HintId.NOTES_FOLDER)
        return Result(text = text, complete = complete, message = message)
    }

    /**
     * Just the text a copy of [kind] would place — no clipboard write, no
     * fetch, no gating.
     */
    fun copiedText(
        kind: Kind,
        paper: CitedPaper,
        /** The current key form by default. */
        form: CitationKeyForm = CitationKeyForm.current,
    ): String = when (kind) {
        Kind.BIBTEX -> BibTeX.entryFor(paper)
        Kind.KEY -> CitationKeys.cite(paper, form)
    }
}
