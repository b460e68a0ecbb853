package com.bradania.zotero.billing

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.edition.editionStringResource

/**
 * One feature line with a paid or free tag.
 */
@Composable
private fun FeatureRow(icon: ImageVector, title: String, paid: Boolean) {
    // The icon and the tag share one tint, so paid features stand out in the primary colour and
    // free ones stay muted.
    val tint = if (paid) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title beside it already names the
        // feature for screen readers.
        Icon(imageVector = icon, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
        Spacer(modifier = Modifier.width(12.dp))
        // The weight only works inside the Row scope. It gives the title all leftover width, which
        // pushes the tag to the trailing edge.
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(
            stringResource(if (paid) R.string.purchase_feature_tag_paid else R.string.purchase_feature_tag_free),
            color = tint,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

// ── Copy ─────────────────────────────────────────────────────────────────────

/**
 * Headline for the current entitlement state. An expired trial names local imports when the
 * paywall was opened from a local import; an available trial leads with the first-paper copy
 * when opened from the first paper read, otherwise offers the 14-day trial.
 */
@Composable
private fun headline(entitlements: Entitlements, context: PaywallContext): String = when (entitlements.state) {
    Entitlements.State.Purchased -> stringResource(R.string.purchase_headline_purchased)
    is Entitlements.State.TrialActive -> stringResource(
        R.string.purchase_headline_trial_active, entitlements.state.daysRemaining,
    )
    // The opening context only changes the copy for an expired or available trial. Purchased and
    // active-trial copy ignores it.
    Entitlements.State.TrialExpired -> when (context) {
        PaywallContext.LOCAL_IMPORT -> stringResource(R.string.purchase_headline_local_import)
        else -> stringResource(R.string.purchase_headline_trial_expired)
    }
    Entitlements.State.TrialAvailable -> when (context) {
        PaywallContext.FIRST_PAPER_READ -> stringResource(R.string.purchase_headline_first_paper_read)
        else -> stringResource(
            R.string.purchase_headline_trial_offer, 14,
        )
    }
}

/**
 * Subheadline for the current entitlement state; the local-import and trial-offer lines come
 * from the edition-specific resources.
 */
@Composable
private fun subheadline(entitlements: Entitlements, context: PaywallContext): String = when (entitlements.state) {
    Entitlements.State.Purchased -> stringResource(R.string.purchase_sub_purchased)
    is Entitlements.State.TrialActive -> stringResource(R.string.purchase_sub_trial_active)
    Entitlements.State.TrialExpired -> when (context) {
        // This line can differ per edition, unlike the shared expired-trial line below it.
        PaywallContext.LOCAL_IMPORT -> editionStringResource(R.string.purchase_sub_local_import)
        else -> stringResource(R.string.purchase_sub_trial_expired)
    }
    // Both the first-paper subheadline and the trial-offer headline pass 14 days as a format
    // argument, so change the two together.
    Entitlements.State.TrialAvailable -> when (context) {
        PaywallContext.FIRST_PAPER_READ -> stringResource(
            R.string.purchase_sub_first_paper_read, 14,
        )
        else -> editionStringResource(R.string.purchase_sub_trial_offer)
    }
}

/**
 * One-line purchase status for the current entitlement state.
 */
@Composable
fun purchaseStatusText(e: Entitlements): String = when (e.state) {
    is Entitlements.State.TrialActive -> stringResource(R.string.purchase_status_trial_active, e.state.daysRemaining)
    Entitlements.State.TrialExpired -> stringResource(R.string.purchase_status_trial_expired)
    Entitlements.State.Purchased -> stringResource(R.string.purchase_status_purchased)
    Entitlements.State.TrialAvailable -> stringResource(R.string.purchase_status_trial_available)
}
