/*
 * Shows a first-steps checklist card only when onboarding is done, the Terms are accepted and an
 * account is signed in. FirstStepsBanner gets the current display from firstStepsDisplayNow and
 * records it once through an effect. It then passes the display and progress to FirstStepsCard,
 * which draws a header with a dismiss button and then either StepRow for the current step or a
 * completion text. StepRow maps each step to a title and an action: a papers label, a button that
 * downloads missing PDFs or marks that step done, or a button that opens a reading target or the
 * sample. The checklist state lives in FirstStepsChecklist; these functions read it and report
 * taps, displays and dismissals back to it.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Emits nothing when firstStepsDisplayNow returns null, so the caller needs no visibility check of
 * its own.
 */
@Composable
fun FirstStepsBanner(
    model: LibraryModel,
    onOpenInReadingMode: (ZoteroClient.RemoteDocument) -> Unit,
    onOpenSample: () -> Unit
) {
    // Returning here comes before the LaunchedEffect below, so no display is recorded while the
    // card is hidden.
    val display = firstStepsDisplayNow(model) ?: return
    // Progress is read separately from the display because the PAPERS row formats its label from
    // it.
    val progress = FirstStepsChecklist.progress

    // Records the shown display once per distinct display value.
    LaunchedEffect(display) {
        FirstStepsChecklist.noteDisplayed(display)
    }

    FirstStepsCard(
        display = display,
        progress = progress,
        model = model,
        onOpenInReadingMode = onOpenInReadingMode,
        onOpenSample = onOpenSample
    )
}

/**
 * Shows-now decision for the first-steps checklist: only once onboarding and the
 * Terms are done, and only once a Zotero account is signed in
 * (`AccountStore.activeId` AND-ed with `model.client.isSignedIn`). Returns
 * `null` when the checklist should not render.
 */
@Composable
internal fun firstStepsDisplayNow(model: LibraryModel): FirstStepsChecklist.Display? {
    // The signed-in flag needs both an active account id and a signed-in client; if either is
    // missing, the checklist stays hidden.
    val showsNow = FirstStepsChecklist.showsNow(
        AppPrefs.onboardingDone,
        AppPrefs.termsAccepted,
        AccountStore.activeId != null && model.client.isSignedIn
    )
    if (!showsNow) return null
    return FirstStepsChecklist.Rule.display(FirstStepsChecklist.progress)
}

/**
 * The checklist card itself: the header row with the dismiss button, then
 * either the row for the current step or the completion text for
 * `Display.Done`.
 */
@Composable
internal fun FirstStepsCard(
    display: FirstStepsChecklist.Display,
    progress: FirstStepsChecklist.Progress,
    model: LibraryModel,
    onOpenInReadingMode: (ZoteroClient.RemoteDocument) -> Unit,
    onOpenSample: () -> Unit
) {
    // The same accent tints the header icon and, at 10% alpha, fills the card background.
    val accent = MaterialTheme.colorScheme.primary
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = accent.copy(alpha = 0.1f)
    ) {
        Column(modifier = Modifier.padding(start = 14.dp, top = 2.dp, end = 4.dp, bottom = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = accent)
                Spacer(Modifier.width(10.dp))
                Text(
                    stringResource(R.string.library_checklist_title),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold
                )
                // The step count appears only for a current step; the done state shows the title
                // alone.
                if (display is FirstStepsChecklist.Display.Current) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        FirstStepsChecklist.countLabel(display),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The weighted spacer takes the free width and pushes the dismiss button to the
                // right end.
                Spacer(Modifier.weight(1f))
                // The lambda is remembered per display, so it is rebuilt when the step changes. It
                // passes the current step to dismiss, or null when the display is not Current.
                val dismissAction = remember(display) {
                    { FirstStepsChecklist.dismiss(when (display) { is FirstStepsChecklist.Display.Current -> display.step; else -> null }) }
                }
                IconButton(onClick = dismissAction) {
                    Icon(Icons.Outlined.Close, contentDescription = null)
                }
            }

            when (display) {
                is FirstStepsChecklist.Display.Current -> StepRow(display.step, progress, model, onOpenInReadingMode, onOpenSample)
                // The 28dp start padding equals the 18dp icon plus the 10dp spacer, so this text
                // lines up under the title, as the step row does.
                FirstStepsChecklist.Display.Done -> Text(
                    stringResource(R.string.library_checklist_done),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(start = 28.dp, end = 10.dp)
                )
            }
        }
    }
}

@Composable
private fun StepRow(
    step: FirstStepsChecklist.Step,
    progress: FirstStepsChecklist.Progress,
    model: LibraryModel,
    onOpenInReadingMode: (ZoteroClient.RemoteDocument) -> Unit,
    onOpenSample: () -> Unit
) {
    // This when expression lists all three steps with no else branch to fall back on.
    val titleRes = when (step) {
        FirstStepsChecklist.Step.PAPERS -> R.string.library_checklist_papers_title
        FirstStepsChecklist.Step.PDFS -> R.string.library_checklist_pdfs_title
        FirstStepsChecklist.Step.READING -> R.string.library_checklist_reading_title
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 28.dp, end = 10.dp)
            .heightIn(min = 32.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted title fills the remaining width, which keeps the action at the right edge.
        Text(stringResource(titleRes), style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(10.dp))
        when (step) {
            FirstStepsChecklist.Step.PAPERS -> Text(
                FirstStepsChecklist.papersLabel(progress),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            FirstStepsChecklist.Step.PDFS -> {
                val label = stringResource(R.string.library_prefetch_banner_action)
                // The tap is reported to the checklist before any work starts, in both branches.
                val tapAction = remember(step, model) {
                    {
                        FirstStepsChecklist.noteTapped(step)
                        if (model.transfer.missingPdfDocuments.isEmpty()) {
                            // Nothing left to download: the step is complete.
                            FirstStepsChecklist.notePdfsDone()
                        } else {
                            // This branch only starts downloads; it does not call notePdfsDone
                            // itself.
                            model.transfer.downloadAllMissing()
                        }
                    }
                }
                SmallButton(label, tapAction)
            }
            FirstStepsChecklist.Step.READING -> {
                // Opens the reading target if it is in the library, otherwise the sample.
                val label = stringResource(R.string.library_checklist_action_open)
                // The callbacks are remember keys, so a new lambda captures the latest callbacks
                // instead of stale ones.
                val tapAction = remember(step, onOpenInReadingMode, onOpenSample, model) {
                    {
                        FirstStepsChecklist.noteTapped(step)
                        // The target id may be null. If it is, or if no document in
                        // model.documents has that id (for example, one removed from the library),
                        // the sample opens instead.
                        val docId = FirstStepsChecklist.readingTarget()
                        val doc = docId?.let { id -> model.documents.firstOrNull { it.id == id } }
                        if (doc != null) {
                            onOpenInReadingMode(doc)
                        } else {
                            onOpenSample()
                        }
                    }
                }
                SmallButton(label, tapAction)
            }
        }
    }
}

@Composable
private fun SmallButton(label: String, onClick: () -> Unit) {
    // The minimum height of 30dp and the tighter padding keep the button compact enough to sit
    // inside the 32dp minimum step row.
    Button(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 30.dp),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
    ) {
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}
