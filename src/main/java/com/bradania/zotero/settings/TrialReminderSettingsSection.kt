package com.bradania.zotero.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Entitlements
import com.bradania.zotero.billing.TrialNotices
import com.bradania.zotero.ui.AppPrefs

/** Settings toggle for the trial-ending notices ([TrialNotices]). Renders nothing unless the trial
 *  is still available or currently active. Read via [BillingStore.getEntitlements]. */
@Composable
fun TrialReminderSettingsSection() {
    val state = BillingStore.entitlements.state
    // TrialAvailable is compared by equality, and TrialActive by type because it is a class rather
    // than one instance.
    if (state != Entitlements.State.TrialAvailable && state !is Entitlements.State.TrialActive) return
    // The context is read here because the click lambda runs outside composition, where
    // LocalContext.current cannot be read.
    val ctx = LocalContext.current
    ToggleRow(
        title = stringResource(R.string.trial_reminder_settings_toggle),
        footer = stringResource(
            if (state is Entitlements.State.TrialActive) R.string.trial_reminder_settings_footer_trial
            else R.string.trial_reminder_settings_footer
        ),
        checked = AppPrefs.trialReminders,
        // Persist the choice and recompute the scheduled notices so it takes effect immediately.
        onCheckedChange = {
            AppPrefs.updateTrialReminders(it)
            TrialNotices.refreshAll(ctx, BillingStore.entitlements)
        },
    )
}
