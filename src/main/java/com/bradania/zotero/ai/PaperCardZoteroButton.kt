package com.bradania.zotero.ai

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.requireFor
import com.bradania.zotero.export.PaperBatch
import com.bradania.zotero.export.paperCardLabels
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import kotlinx.coroutines.launch

/**
 * Saves the cards of a finished card run to Zotero, each as a note of its paper, behind the
 * paywall's send-notes gate, and says how the save went.
 */
@Composable
fun PaperCardZoteroButton(outcome: PaperBatch.Outcome<*>) {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // One save per outcome: the button stays off while it runs and once it has answered.
    var sending by remember(outcome) { mutableStateOf(false) }
    var sent by remember(outcome) { mutableStateOf<PaperCardZoteroSend.Outcome?>(null) }
    Column {
        TextButton(
            onClick = {
                // Without a signed-in account there is no library to save to.
                val account = AccountStore.activeId ?: return@TextButton
                if (!Paywall.requireFor(GatedAction.PAPER_CARDS_TO_ZOTERO)) return@TextButton
                sending = true
                scope.launch {
                    sent = PaperCardZoteroSend.send(
                        outcome.done.mapNotNull { it.result as? CardedPaper },
                        { it.title },
                        paperCardLabels(context),
                        account,
                        ZoteroPaperCardWriter(ZoteroClient(context, account)),
                        PaperCardZoteroSend.Records.prefs(
                            context.getSharedPreferences(PaperCardZoteroSend.PREFS, Context.MODE_PRIVATE),
                        ),
                    )
                    sending = false
                }
            },
            enabled = !sending && sent == null,
        ) { Text(stringResource(R.string.ai_cards_to_zotero)) }
        sent?.let {
            Text(
                stringResource(if (it.failed == 0) R.string.ai_cards_to_zotero_done else R.string.ai_cards_to_zotero_failed),
                style = MaterialTheme.typography.bodySmall,
                color = if (it.failed == 0) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
            )
        }
    }
}
