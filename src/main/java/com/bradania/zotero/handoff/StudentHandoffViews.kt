/*
 * Compose views for handing the library off to Zotero. `StudentHandoffBanner` reads `offer`,
 * `progress`, `outcome` and `fileProblem` from the center held by `StudentHandoffAndroid`, shows
 * them as `Band` rows, and calls back into the center when the user acts or closes a band.
 * `StudentHandoffSettingsSection` exports a handoff file through
 * `StudentHandoffAndroid.exportFile`. It then either sends that file to Zotero, falling back to
 * the share sheet, or shares it directly. A local `exporting` flag keeps two exports from running
 * at once.
 */
package com.bradania.zotero.handoff

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.settings.ActionRow
import java.io.File
import kotlinx.coroutines.launch

/**
 * The "offer it to Zotero" banner at the top of the shelf, which mirrors [StudentHandoffCenter]'s
 * state. It renders nothing when there is nothing to say.
 */
@Composable
fun StudentHandoffBanner() {
    // With no center the composable returns at once and draws nothing.
    val center = StudentHandoffAndroid.center ?: return
    val scope = rememberCoroutineScope()
    // These three values are read once per composition, and the `when` below chooses among these
    // copies.
    val offer = center.offer
    val progress = center.progress
    val outcome = center.outcome

    // The file problem is shown on its own, alongside whichever state band applies.
    if (center.fileProblem) {
        Band(
            title = stringResource(R.string.handoff_file_unreadable),
            detail = null,
            onClose = remember(center) { { center.fileProblem = false } },
        )
    }
    when {
        // The order of the branches sets the priority: progress beats offer, which beats outcome.
        // For example, with both progress and an offer present, only the progress band shows. At
        // most one of these bands appears, next to the optional file-problem band.
        progress != null ->
            Band(
                title = stringResource(R.string.handoff_progress, progress.first, progress.second),
                detail = null,
                progress = if (progress.second > 0) progress.first.toFloat() / progress.second else null,
            )
        offer != null ->
            Band(
                title = stringResource(R.string.handoff_offer_title, offer.papers),
                detail = stringResource(R.string.handoff_offer_body),
                action = stringResource(R.string.handoff_offer_move),
                onAction = remember(scope, center) { { scope.launch { center.acceptOffer() } } },
                onClose = remember(center) { { center.decline() } },
            )
        outcome != null ->
            Band(
                title = stringResource(R.string.handoff_done, outcome.papers),
                detail = stringResource(R.string.handoff_done_where) +
                    if (outcome.failed > 0) " " + stringResource(R.string.handoff_done_failed, outcome.failed) else "",
                onClose = remember(center) { { center.dismissOutcome() } },
            )
    }
}

/**
 * A tinted, rounded row. The title is always shown; the detail line, progress bar, action button
 * and close button each appear only when their argument is given.
 */
@Composable
private fun Band(
    title: String,
    detail: String?,
    action: String? = null,
    onAction: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    progress: Float? = null,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f),
        shape = RoundedCornerShape(12.dp),
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `weight(1f)` gives the text column the width left over, so the buttons keep their
            // natural size.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.labelLarge)
                detail?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The caller passes a fraction between 0 and 1.
                progress?.let {
                    LinearProgressIndicator(
                        progress = { it },
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp, end = 10.dp).height(3.dp),
                    )
                }
            }
            // The action button needs both a label and a callback, so a label without `onAction`
            // shows nothing.
            if (action != null && onAction != null) {
                TextButton(onClick = onAction) { Text(action) }
            }
            if (onClose != null) {
                IconButton(onClick = onClose) { CloseIcon(Modifier.size(18.dp)) }
            }
        }
    }
}

/**
 * Settings rows for handing the library to Zotero: a direct send when Zotero is installed, and a
 * plain file export.
 *
 * Shows nothing unless [BradaniaEdition.writesStudentHandoff].
 */
@Composable
fun StudentHandoffSettingsSection() {
    // In other editions the whole section, heading included, is skipped.
    if (!BradaniaEdition.current.writesStudentHandoff) return
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    var exporting by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    // Checked once and remembered, so the Send row does not appear or disappear while this section
    // stays composed.
    val zoteroInstalled = remember { StudentHandoffAndroid.isZoteroInstalled(context) }

    // A tap while an export is running is ignored, and both rows are disabled through `enabled =
    // !exporting`. A null result shows the "nothing to export" message. A success is recorded in
    // analytics and the file goes to `then`. An exception shows its class name in the message. The
    // `finally` block always clears the flag.
    fun export(then: (File) -> Unit) {
        if (exporting) return
        exporting = true
        status = null
        scope.launch {
            try {
                val exported = StudentHandoffAndroid.exportFile(context)
                if (exported == null) {
                    status = resources.getString(R.string.handoff_export_nothing)
                } else {
                    Analytics.handoffExported(exported.papers)
                    then(exported.file)
                }
            } catch (e: Exception) {
                status = resources.getString(R.string.handoff_export_failed, e.javaClass.simpleName)
            } finally {
                exporting = false
            }
        }
    }

    Text(
        stringResource(R.string.handoff_section_export),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 16.dp),
    )
    // The Send row exists only when Zotero was found installed.
    if (zoteroInstalled) {
        ActionRow(
            title = stringResource(R.string.handoff_send_zotero),
            description = stringResource(R.string.handoff_offer_body),
            action = stringResource(R.string.handoff_offer_move),
            enabled = !exporting,
            onClick = {
                export { file ->
                    // Fall back to the share sheet when Zotero can't take the file directly.
                    if (!StudentHandoffAndroid.sendToZotero(context, file)) {
                        // Both branches end with the exported file leaving the app, either
                        // directly to Zotero or through the share sheet.
                        StudentHandoffAndroid.share(context, file)
                    }
                }
            },
        )
    }
    // The plain export row is always shown and shares the file through the share sheet.
    ActionRow(
        title = stringResource(R.string.handoff_export),
        description = stringResource(R.string.handoff_export_footer),
        action = stringResource(R.string.archive_export_action),
        enabled = !exporting,
        onClick = { export { file -> StudentHandoffAndroid.share(context, file) } },
    )
    // The message stays under the rows until the next export clears it.
    status?.let {
        Text(
            it,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Close icon content for the handoff views.
 */
@Composable
private fun CloseIcon(modifier: Modifier = Modifier) {
    // The content description gives screen readers a label for the icon-only close button.
    Icon(
        Icons.Outlined.Close,
        contentDescription = stringResource(R.string.common_close),
        modifier = modifier,
    )
}
