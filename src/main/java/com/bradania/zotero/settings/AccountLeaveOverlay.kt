/*
 * Shows the leave progress as a dialog that the user can't close. It reads the session's leave
 * phase on each composition and draws nothing while that phase is null. A when over the phase
 * picks what to draw: a spinner while preparing, a counter with a bar while syncing, or a failure
 * message whose wording depends on removesData. Only the Failed phase gets buttons, and they hand
 * the user's answer back to the session.
 */
package com.bradania.zotero.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.zotero.AccountSession

/**
 * What leaving the active account is doing: preparing, sending paper i of n, or, after
 * failures, the choice to go on anyway or to cancel. Shows nothing while no leave sync runs.
 */
@Composable
internal fun AccountLeaveOverlay(session: AccountSession) {
    // A null phase returns before the AlertDialog is reached, so the dialog only exists while the
    // session has a leave in progress.
    val phase = session.leave ?: return
    AlertDialog(
        // The sync can't be waved away; only a failed one waits for an answer.
        onDismissRequest = {},
        title = { Text(stringResource(R.string.account_leave_title)) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // Used as a statement over a sealed phase, so each phase draws only its own
                // branch.
                when (phase) {
                    AccountSession.LeavePhase.Preparing -> {
                        Text(stringResource(R.string.account_leave_preparing))
                        CircularProgressIndicator(modifier = Modifier.padding(top = 12.dp))
                    }
                    is AccountSession.LeavePhase.Syncing -> {
                        Text(stringResource(R.string.account_leave_progress))
                        // Reads as the paper count and then the title, for example "3/10 · "
                        // followed by the paper's title.
                        Text("${phase.index}/${phase.total} · ${phase.title}", modifier = Modifier.padding(top = 4.dp))
                        // The index is converted to Float before dividing, so 3 of 10 gives 0.3
                        // rather than the 0 that integer division would give.
                        LinearProgressIndicator(
                            progress = { phase.index.toFloat() / phase.total },
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        )
                    }
                    is AccountSession.LeavePhase.Failed -> Text(
                        stringResource(
                            if (phase.removesData) R.string.account_leave_failure_remove
                            else R.string.account_leave_failure_switch,
                        ),
                    )
                }
            }
        },
        confirmButton = {
            if (phase is AccountSession.LeavePhase.Failed) {
                // The wording depends on removesData, but either way the button calls
                // continueDespiteFailures on the session.
                TextButton(onClick = session::continueDespiteFailures) {
                    Text(
                        stringResource(
                            if (phase.removesData) R.string.account_leave_force_remove else R.string.account_leave_continue,
                        ),
                    )
                }
            }
        },
        dismissButton = {
            if (phase is AccountSession.LeavePhase.Failed) {
                // Cancelling goes back to the session through cancelLeave, which is the only other
                // way out of the failure dialog.
                TextButton(onClick = session::cancelLeave, content = leaveOverlayCancelLabel)
            }
        },
    )
}
