package com.bradania.zotero.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.ai.MainlandAIConfig
import com.bradania.zotero.edition.editionStringResource

/**
 * What using one's own AI key means, agreed to before the own key is chosen. Where [config]
 * names terms, they must be accepted before Agree is enabled.
 */
@Composable
internal fun OwnKeyConsentDialog(config: MainlandAIConfig?, onAgree: () -> Unit, onDismiss: () -> Unit) {
    val termsUrl = config?.termsUrl
    var accepted by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = `ComposableSingletons$OwnKeyConsentDialogKt`.warningAmberIcon,
        title = `ComposableSingletons$OwnKeyConsentDialogKt`.aiOwnKeyConsentTitleText,
        text = {
            Column {
                Text(stringResource(R.string.ai_own_key_consent_lead_setup), style = MaterialTheme.typography.bodyMedium)
                listOf(
                    stringResource(R.string.ai_own_key_consent_what),
                    stringResource(R.string.ai_own_key_consent_per_paper),
                    stringResource(R.string.ai_own_key_consent_no_relay),
                    stringResource(R.string.ai_own_key_consent_account),
                    stringResource(R.string.ai_own_key_consent_policy),
                    editionStringResource(R.string.ai_own_key_consent_results),
                ).forEach { line ->
                    Text("• $line", modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodySmall)
                }
                if (termsUrl != null) {
                    LinkRow(stringResource(R.string.ai_own_key_consent_terms_link), termsUrl)
                    Row(
                        modifier = Modifier.toggleable(accepted, role = Role.Checkbox) { accepted = it },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = accepted, onCheckedChange = null)
                        Text(stringResource(R.string.ai_own_key_consent_terms_accept), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onAgree,
                enabled = termsUrl == null || accepted,
                content = `ComposableSingletons$OwnKeyConsentDialogKt`.aiOwnKeyConsentAgreeLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = `ComposableSingletons$OwnKeyConsentDialogKt`.settingsCancelLabel)
        },
    )
}
