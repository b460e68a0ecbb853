package com.bradania.zotero

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradania.zotero.billing.LocalPdfAllowance
import com.bradania.zotero.billing.TrialDayReminder
import com.bradania.zotero.billing.TrialEndingReminder
import com.bradania.zotero.billing.TrialReminderScheduler
import com.bradania.zotero.billing.mayOpen
import com.bradania.zotero.handoff.StudentHandoffAndroid
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reader.ReaderWorkspace
import com.bradania.zotero.reading.guide.ReadingGuideLinkInbox

/**
 * Handles the intent the activity was launched with, in order: trial reminder
 * taps, reading guide links, notes links, a student handoff and finally an
 * incoming PDF. Guide links and the handoff are skipped when the activity was
 * relaunched from history, as are notes links that came from the app itself.
 */
internal suspend fun MainActivity.handleIncomingLaunch(
    reader: MutableState<ReaderWorkspace?>,
    notesLinkProblem: MutableState<String?>,
    showSettings: MutableState<Boolean>,
    showAccount: MutableState<Boolean>,
    showLibrary: MutableState<Boolean>,
    scope: BoxScope,
    compactWindow: State<Boolean>,
) {
    if (TrialEndingReminder.isTap(intent)) {
        TrialEndingReminder.opened()
        return
    }
    TrialDayReminder.tapped(intent)
        ?.let { (step, trial) ->
            Analytics.reminderOpened(step.kind, trial)
            // let is inline, so this returns from the whole function: a reminder tap outside a
            // trial ends handling.
            if (!trial) return
        }
    val reminder = incomingTrialReminder()
    if (reminder != null) {
        TrialReminderScheduler.opened(reminder)
        return
    }
    incomingGuideLink()?.let { guide ->
        if (!launchedFromHistory()) {
            ReadingGuideLinkInbox.receive(guide)
        }
        // Returns even when relaunched from history, so a stale guide link never reaches the later
        // handlers.
        return
    }
    incomingNotesLink()?.let { link ->
        if (!link.fromApp || !launchedFromHistory()) {
            openNotesLink(reader, this, notesLinkProblem, scope, compactWindow, link)
        }
        return
    }
    if (!launchedFromHistory()) {
        // A received handoff opens the library with the reader and other panels closed.
        if (StudentHandoffAndroid.receive(applicationContext, intent)) {
            reader.value = null
            showSettings.value = false
            showAccount.value = false
            showLibrary.value = true
            return
        }
    }
    val incoming = incomingPdf() ?: return
    // Counted before the allowance check, so refused files still count as attempts.
    Analytics.paperOpenAttempted(
        Analytics.OpenAttemptVia.HANDOFF,
    )
    // The local PDF allowance decides whether the external file may be opened; only then is it kept
    // with the own papers.
    val document = incoming.takeIf { LocalPdfAllowance.mayOpen(applicationContext, it) }
        ?.let { keepOwnPaper(it) }
        ?: return
    openPaper(
        scope, this, compactWindow, reader,
        OpenPaper(document, null, null, document.nameWithoutExtension),
        via = Analytics.OpenVia.EXTERNAL,
    )
}
