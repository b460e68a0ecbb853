package com.bradania.zotero.zotero

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.R
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.annotations.AnnotationSyncEngine
import com.bradania.zotero.ink.InkSidecarRoundFailed
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.ink.InkSyncEngine
import com.bradania.zotero.ink.InkSyncRound
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.PdfPageHeights
import com.bradania.zotero.reader.OpenDocumentsSession
import com.bradania.zotero.sync.PaperGone
import com.bradania.zotero.sync.PaperSyncGate
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.sync.UnsentOnDevice
import com.bradania.zotero.sync.UnsentWork
import com.bradania.zotero.ui.AppPrefs
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Account switching, sign-out and adding accounts, each preceded by a sync of the
 *  active account's unsent work. */
class AccountSession(
  private val appContext: Context,
  private val scope: CoroutineScope,
  /** The annotation pass for one paper. Injectable. */
  private val annotationPass: suspend (LeavePaper) -> AnnotationSyncEngine.Outcome = { paper ->
    AnnotationSidecarStore(paper.pdf).withPass { sidecar ->
      PdfPageHeights.of(paper.pdf).use { heights ->
        AnnotationSyncEngine.forPaper(
          paper.client, paper.entry.fileId, paper.entry.groupId, heights, appContext,
          accountId = paper.accountId,
        ).sync(sidecar, whenOnline = true)
      }
    }
  },
  /** One ink round for one paper. Injectable. */
  private val inkRound: suspend (LeavePaper) -> InkSyncEngine.Outcome = { paper ->
    val entry = paper.entry
    val sidecarStore = InkSidecarStore(paper.pdf)
    val ctx = ZoteroSyncContext(
      paper.client, entry.documentId.takeIf { it != entry.fileId }, entry.fileId,
      entry.filehash, entry.groupId,
    )
    sidecarStore.prepareNotes()
    sidecarStore.load().let { sidecar ->
      try {
        val outcome = PdfPageHeights.of(paper.pdf).use { heights ->
          InkSyncRound.run(
            paper.client, appContext, paper.accountId, ctx, sidecar,
            InkSyncEngine.readingShare(entry.documentId, entry.groupId),
            pageHeights = heights,
          )
        }
        sidecarStore.commitRound(sidecar, outcome.doc)
        // The item table is committed only after the sidecar round is stored.
        outcome.itemTable?.commit()
        outcome
      } catch (e: InkSidecarRoundFailed) {
        // Store what the failed round produced before rethrowing.
        sidecarStore.commitRound(sidecar, e.doc)
        // Same order as on success: the sidecar is committed first, then the item table.
        e.itemTable?.commit()
        throw e
      }
    }
  },
) {
  /** Progress of the sync run before leaving the active account; null when none runs. */
  var leave: LeavePhase? by mutableStateOf(null)
    private set

  /** A message describing the outcome of the last account operation. */
  var status: String? by mutableStateOf(null)

  /** Called right before the active account changes. */
  var onAccountChanged: (() -> Unit)? = null

  /** Called when adding an account should start the sign-in flow. */
  var onRequestSignIn: (() -> Unit)? = null

  // Set while a leave sync with failures waits for the user's answer;
  // continueDespiteFailures and cancelLeave complete it.
  private var decision: CompletableDeferred<Boolean>? = null

  // Binds the per-account stores to the active account, or to the anonymous id when none is
  // active. Call this after every account change.
  fun bindStores() {
    val id = AccountStore.activeIdOrAnonymous
    ReadingStateStore.bind(appContext, id)
    OpenDocumentsSession.bind(appContext, id)
  }

  fun switchTo(id: String) {
    // Switching to the active account skips the leave sync entirely.
    if (id == AccountStore.activeId) return
    scope.launch {
      if (!runLeaveSync(removesData = false)) return@launch
      // Runs before the store changes, and also when the switch then fails.
      onAccountChanged?.invoke()
      val switched = AccountStore.switchTo(id)
      if (switched) {
        bindStores()
        status = appContext.getString(
          R.string.account_status_switched_to,
          AccountStore.active?.displayName ?: "",
        )
      } else {
        status = appContext.getString(R.string.account_switch_failed)
      }
    }
  }

  fun signOut(id: String, deleteData: Boolean) {
    scope.launch {
      // Data removal counts for the leave sync only when it hits the active account.
      val removesData = deleteData && id == AccountStore.activeId
      if (!runLeaveSync(removesData)) return@launch
      onAccountChanged?.invoke()
      AccountStore.signOut(appContext, id, deleteData)
      bindStores()
      status = appContext.getString(R.string.account_status_signed_out_done)
    }
  }

  fun addAccount() {
    scope.launch {
      if (!runLeaveSync(removesData = false)) return@launch
      onRequestSignIn?.invoke()
    }
  }

  /** Goes on with the pending operation despite the failed syncs. */
  fun continueDespiteFailures() {
    // Does nothing when no decision is pending. Only the first answer counts, because a completed
    // deferred ignores later completions.
    decision?.complete(true)
  }

  /** Drops the pending operation. */
  fun cancelLeave() {
    decision?.complete(false)
  }

  // Syncs every paper of the active account that still owes annotations or ink before
  // the account is left. Returns whether the operation may go on: true when nothing
  // is pending or no counted failure remains, otherwise the user's decision.
  private suspend fun runLeaveSync(removesData: Boolean): Boolean {
    // A second request while one runs is dropped, not queued.
    if (leave != null) return false // a leave sync is already running
    val accountId = AccountStore.activeId ?: return true // nothing to switch away from
    val client = ZoteroClient(appContext, accountId)
    if (!client.isSignedIn) return true // nothing to sync with
    // Set before the scan, so the running check also covers it.
    leave = LeavePhase.Preparing
    try {
      val targets = withContext(Dispatchers.IO) { pendingTargets(client, accountId) }
      if (targets.isEmpty()) return true
      var failed = 0
      var threw = 0
      var reason: Analytics.SyncFailure? = null
      // The index is one-based for display, running from 1 to targets.size.
      targets.forEachIndexed { i, t ->
        leave = LeavePhase.Syncing(i + 1, targets.size, t.title)
        val sent = withContext(Dispatchers.IO) { syncTarget(client, accountId, t) }
        sent.failure?.let {
          failed += 1
          // The first failure is the one reported.
          if (reason == null) reason = it
          // Failures count toward the user prompt only when a half threw, or for every failure
          // when the operation removes the active account's data. Unsent work without an exception
          // does not otherwise stop the operation.
          if (removesData || sent.threw) threw += 1
        }
      }
      if (failed == 0) {
        Analytics.syncSucceeded(Analytics.SyncScope.ANNOTATIONS, Analytics.SyncTrigger.LEAVE)
      } else {
        Analytics.syncFailed(
          reason ?: Analytics.SyncFailure(Analytics.FailureReason.UNKNOWN),
          Analytics.SyncScope.ANNOTATIONS, Analytics.SyncTrigger.LEAVE,
        )
      }
      // Failures that were counted only in analytics still let the operation go on.
      if (threw == 0) return true
      leave = LeavePhase.Failed(threw, removesData)
      // The decision is published before awaiting, so continueDespiteFailures or cancelLeave can
      // complete it while this coroutine is suspended.
      val done = CompletableDeferred<Boolean>().also { decision = it }
      return done.await()
    } finally {
      // Runs also on cancellation, so a later leave sync is not refused by the running check and a
      // late answer completes nothing.
      decision = null
      leave = null
    }
  }

  // The cached papers of this account whose sidecars still owe annotations or ink.
  // Ink counts only as far as the ink sidecar says so under the current ink sync
  // setting; an unreadable ink sidecar counts as owing nothing. Runs off the main
  // thread.
  private fun pendingTargets(client: ZoteroClient, accountId: String): List<Target> {
    val catalog = SyncCatalog(appContext, accountId)
    return catalog.entries().mapNotNull { entry ->
      val pdf = client.cachedFilePath(entry.fileId)
      // Papers without a cached file have nothing on the device to send.
      if (!pdf.exists()) return@mapNotNull null
      val annotations = UnsentOnDevice.annotationsOwed(AnnotationSidecarStore.sidecarFor(pdf))
      val ink = InkSidecarStore.sidecarFor(pdf).let { file ->
        file.exists() && runCatching {
          // A parse or read error counts as owing no ink, which runCatching turns into false.
          InkSidecarStore.holdsHandwriting(JSONObject(file.readText()), AppPrefs.inkSyncEnabled)
        }.getOrDefault(false)
      }
      if (!annotations && !ink) return@mapNotNull null
      // Falls back to the file name when the entry has no title.
      Target(pdf, entry, entry.title ?: pdf.name, annotations, ink)
    }
  }

  // Syncs one paper through PaperSyncGate: a paper that is open syncs through its
  // open copy, otherwise its pending halves sync here while the gate is closed.
  private suspend fun syncTarget(
    client: ZoteroClient, accountId: String, target: Target,
  ): PaperLeave {
    var left = PaperLeave.SENT
    // The open copy's syncNow may return null, which leaves the paper as SENT. The closed branch
    // reports success only when no failure remains.
    PaperSyncGate.whileClosed(target.pdf, { open ->
      open.syncNow()?.also { sent ->
        if (!sent) {
          left = PaperLeave(
            open.unsentBecause() ?: Analytics.SyncFailure(Analytics.FailureReason.UNKNOWN),
            open.syncThrew(),
          )
        }
      }
    }) {
      // left is reassigned here so that the outcome of the closed sync is returned below.
      left = syncFiles(client, accountId, target)
      left.failure == null
    }
    return left
  }

  private suspend fun syncFiles(
    client: ZoteroClient, accountId: String, target: Target,
  ): PaperLeave {
    val entry = target.entry
    val paper = LeavePaper(client, accountId, entry, target.pdf)
    var left = PaperLeave.SENT
    if (target.annotations) {
      // A confirmed gone paper counts as fully sent, and its ink half is then skipped.
      left += syncFilesHalf(client, accountId, entry, paper, annotationPass) {
        UnsentWork.annotations(it)
      } ?: return PaperLeave.SENT
    }
    if (target.ink) {
      left += syncFilesHalf(client, accountId, entry, paper, inkRound) {
        UnsentWork.ink(it)
      } ?: return PaperLeave.SENT
    }
    return left
  }

  // Runs one half of a paper's sync. Returns null when PaperGone confirms the paper
  // is gone and forgotten; its work no longer counts then.
  private suspend fun <T> syncFilesHalf(
    client: ZoteroClient, accountId: String, entry: SyncCatalog.Entry,
    paper: LeavePaper, pass: suspend (LeavePaper) -> T,
    unsent: (T) -> Analytics.SyncFailure?,
  ): PaperLeave? {
    val result = runCatching { pass(paper) }
    // Checked on success as well as failure, so a paper that disappeared during the pass is not
    // reported as failed.
    if (PaperGone.confirmedAndForgotten(appContext, client, accountId, entry.fileId, entry.groupId, result.exceptionOrNull())) return null
    return result.fold(
      onSuccess = { PaperLeave(unsent(it), threw = false) },
      onFailure = { PaperLeave(UnsentWork.thrown(it), threw = true) },
    )
  }

  /** The inputs of one paper's annotation pass or ink round. */
  class LeavePaper(
    val client: ZoteroClient,
    val accountId: String,
    val entry: SyncCatalog.Entry,
    val pdf: File,
  )

  private class Target(
    val pdf: File, val entry: SyncCatalog.Entry, val title: String,
    val annotations: Boolean, val ink: Boolean,
  )

  // One paper's leave-time result. failure is the first failing half's reason;
  // threw tells whether any half threw. SENT is a paper with nothing left unsent.
  internal class PaperLeave(
    val failure: Analytics.SyncFailure?, val threw: Boolean,
  ) {
    /**
     * Keeps the first failure and ORs threw. For example, (A, false) + (B, true) gives (A, true).
     */
    operator fun plus(other: PaperLeave) =
      PaperLeave(failure ?: other.failure, threw || other.threw)

    companion object {
      val SENT = PaperLeave(null, false)
    }
  }

  /** The state of a running leave sync. */
  sealed class LeavePhase {
    /** The pending papers are being found; no paper has started syncing yet. */
    object Preparing : LeavePhase()
    /**
     * index is one-based and never exceeds total.
     */
    class Syncing(val index: Int, val total: Int, val title: String) : LeavePhase()

    /** The sync left failures; the operation waits for the user's decision. */
    class Failed(
      val count: Int,
      /** Whether the pending operation removes the active account's data. */
      val removesData: Boolean,
    ) : LeavePhase()
  }
}
