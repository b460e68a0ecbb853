package com.bradania.zotero.reader

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.filesync.LinkedFolderSaf
import com.bradania.zotero.filesync.WebDavHint
import com.bradania.zotero.library.FileSyncFix
import com.bradania.zotero.library.PdfWhereaboutsAsk
import com.bradania.zotero.library.PdfWhereaboutsRequest
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.settings.WebDavQuickSetup
import com.bradania.zotero.zotero.AccountStore

internal class CitedPaperFlow(
  private val context: Context,
  private val compact: State<Boolean>,
  private val workspace: State<ReaderWorkspace>,
  private val host: State<ReaderHost?>,
  private val unusable: State<String>,
  private val pickFolder: suspend () -> Uri?,
  private val pickFile: suspend () -> Uri?,
  private val webDavSetup: WebDavQuickSetup,
  private val whereabouts: PdfWhereaboutsAsk,
) {
  /**
   * Opens the paper a citation points at, wherever the destination for the current layout sends
   * it. The beside-reading path goes through [com.bradania.zotero.billing.Paywall] first; if the
   * gate does not pass, nothing is opened.
   */
  suspend fun open(documentId: String): CitedPaper.Fetch.Failed? = when (val fetched = CitedPaper.fetch(context, documentId)) {
    is CitedPaper.Fetch.Failed -> asked(documentId, fetched)
    CitedPaper.Fetch.Stopped -> null
    is CitedPaper.Fetch.Ready -> {
      val paper = fetched.paper
      // Read once so the destination choice and the display act on the same workspace state.
      val state = workspace.value
      when (CitedPaper.destination(state.active.readingMode, compact.value, state.canSplit)) {
        CitedPaper.Destination.BESIDE_READING ->
          if (Paywall.requirePaidSurface(Analytics.PaywallGate.SPLIT)) {
            OpenDocumentsSession.add(paper)
            if (!state.citedBeside.show(paper)) {
              // Nothing beside the reading took it, so it opens as the next paper instead.
              OpenOrigin.next = Analytics.OpenVia.CITATION
              host.value?.onSwitchPaper?.invoke(paper)
            }
          }
        CitedPaper.Destination.RIGHT_PANE -> {
          OpenDocumentsSession.add(paper)
          state.showInSecondary(paper)
        }
        CitedPaper.Destination.IN_PLACE -> {
          OpenOrigin.next = Analytics.OpenVia.CITATION
          host.value?.onSwitchPaper?.invoke(paper)
        }
      }
      // Null means handled. This includes a beside-reading open blocked by the paywall, which is
      // not reported as a failure.
      null
    }
  }

  /**
   * Shows the missing-whereabouts sheet for a failed fetch and acts on the answer.
   */
  private suspend fun asked(
    documentId: String,
    failure: CitedPaper.Fetch.Failed,
  ): CitedPaper.Fetch.Failed? {
    val request = failure.sheet ?: return failure // no sheet to ask: the failure stands
    val pressed = whereabouts.ask(request)
    return when (val answer = request.answer(pressed)) {
      PdfWhereaboutsRequest.Answer.OpenLocal -> {
        host.value?.onOpenLocalPdf?.invoke()
        null
      }
      is PdfWhereaboutsRequest.Answer.Fix -> fix(documentId, failure, answer.fix)
      PdfWhereaboutsRequest.Answer.Quiet -> failure.quiet()
    }
  }

  /**
   * Runs the fix that was pressed, then tries the open again. A cancelled or abandoned fix
   * returns the quieted failure.
   */
  suspend fun fix(
    documentId: String,
    failure: CitedPaper.Fetch.Failed,
    pressed: FileSyncFix?,
  ): CitedPaper.Fetch.Failed? {
    // Computed once so every early exit returns the same quieted failure.
    val quiet = failure.quiet()
    when (pressed) {
      FileSyncFix.CHOOSE_FOLDER -> {
        // A cancelled pick returns the quieted failure.
        val uri = pickFolder() ?: return quiet
        LinkedFolderSaf.adopt(context, AccountStore.activeIdOrAnonymous, uri)
      }
      FileSyncFix.LOCATE -> {
        val uri = pickFile() ?: return quiet
        // A picked file that cannot be used fails with the unusable message.
        if (CitedPaper.locate(context, documentId, uri) == LinkedFolderSaf.Located.Unusable) {
          // This is a fresh failure offering LOCATE again, not the quieted one.
          return CitedPaper.Fetch.Failed(unusable.value, FileSyncFix.LOCATE)
        }
      }
      FileSyncFix.SET_UP_WEBDAV -> {
        if (failure.hint) WebDavHint.tapped()
        // Unlike CHOOSE_FOLDER, which adopts under an anonymous id, WebDAV setup needs an active
        // account.
        val account = AccountStore.activeId ?: return quiet
        // An abandoned setup returns the quieted failure.
        if (!webDavSetup.run(account)) return quiet
      }
      FileSyncFix.OPEN_SETTINGS -> {
        // Leaves the reader for the file sync settings.
        if (failure.hint) WebDavHint.tapped()
        host.value?.onOpenFileSyncSettings?.invoke()
        // No retry here, because the reader is being left.
        return null
      }
      // RETRY and a missing fix fall through to the retry. Each retry can fail and show the sheet
      // again, so this loop ends only when a fix exits early, the open succeeds or stops, or a
      // failure has no sheet.
      FileSyncFix.RETRY, null -> Unit
    }
    // Try the open again with the fix in place.
    return open(documentId)
  }
}
