package com.bradania.zotero.billing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.BuildConfig
import com.bradania.zotero.R
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.help.DesktopLink
import com.bradania.zotero.help.DesktopLinkLine
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.settings.ActionRow
import com.bradania.zotero.zotero.AccountStore
import kotlinx.coroutines.launch

/** The "Purchase" section of Settings. It shows the purchase status, opens the paywall,
 *  restores purchases, and shows the email account rows behind purchases.
 */
@Composable
fun PurchaseSection() {
    val entitlements = BillingStore.entitlements
    val scope = rememberCoroutineScope()

    // The section opens on what the user has: the purchase state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            stringResource(R.string.purchase_settings_status),
            style = MaterialTheme.typography.bodyLarge,
        )
        // The weighted spacer takes the free width and pushes the status to the right edge.
        Spacer(Modifier.weight(1f))
        val status = purchaseStatusText(entitlements)
        // The colour follows isUnlocked, while the paywall row below follows state, which is a
        // separate check.
        Text(
            status,
            color = if (entitlements.isUnlocked) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    // The desktop app link, shown unless this device is already signed in
    // (library account on editions that have one, otherwise the Bradania session).
    if (DesktopLink.showsOnPurchaseScreen(
            entitlements.state,
            if (BradaniaEdition.current.hasLibraryAccount) {
                // On editions with a library account, "signed in" means an active library account,
                // and a Bradania session is not checked.
                AccountStore.activeId != null
            } else {
                BradaniaAccount.session != null
            },
        )
    ) {
        DesktopLinkLine(
            DesktopLink.Placement.PURCHASE,
            Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
        )
    }

    // Only the Purchased state hides the paywall entry; every other state keeps it.
    if (entitlements.state != Entitlements.State.Purchased) {
        ActionRow(
            stringResource(R.string.purchase_settings_open),
            stringResource(R.string.purchase_settings_open_detail),
            action = stringResource(R.string.purchase_settings_open_action),
            onClick = { Paywall.present(PaywallContext.SETTINGS, Analytics.PaywallGate.SETTINGS) },
        )
    }

    // Restore is always shown; it is disabled while billing is busy.
    ActionRow(
        stringResource(R.string.purchase_restore),
        stringResource(R.string.purchase_restore_footer),
        action = stringResource(R.string.purchase_restore_action),
        enabled = BillingStore.busy == null,
        onClick = { scope.launch { BillingStore.restore() } },
    )

    // The account layer: carrying purchases over.
    EmailCarryRow()

    // The last billing error, or the regular footer line.
    val error = BillingStore.lastError
    // A billing error replaces the footer text until lastError is cleared.
    Text(
        text = error ?: stringResource(R.string.purchase_settings_footer),
        modifier = Modifier.padding(top = 6.dp),
        color = if (error != null) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    EmailAccountSettings()

    // DEBUG - first-paper allowance read-through.
    if (BuildConfig.DEBUG) FirstPaperAllowanceDebugRow()
}

/** DEBUG - how many papers the first-paper allowance has been spent on, with a reset. */
@Composable
private fun FirstPaperAllowanceDebugRow() {
    val context = androidx.compose.ui.platform.LocalContext.current
    // remember keeps the ids across recompositions, so storage is read only when the row first
    // enters composition, not on every recomposition.
    val spent = remember { mutableStateOf(FirstPaperAllowance.fetchedDocumentIds(context)) }
    // Runs once per entry into composition and reads the ids a second time, after the first frame.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        spent.value = FirstPaperAllowance.fetchedDocumentIds(context)
    }
    ActionRow(
        title = "First free paper (DEBUG)",
        description = when (spent.value.size) {
            // Any non-zero count is shown against an allowance of one.
            0 -> "Unused — the next paper opens without the offer"
            else -> "Spent ${spent.value.size}/1"
        },
        action = "Reset",
        enabled = spent.value.isNotEmpty(),
        onClick = {
            FirstPaperAllowance.reset(context)
            spent.value = FirstPaperAllowance.fetchedDocumentIds(context)
        },
    )
}
