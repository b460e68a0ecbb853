package com.bradania.zotero.billing

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.edition.editionStringResource
import com.bradania.zotero.handoff.StudentHandoffAndroid
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.appLocale
import kotlinx.coroutines.launch

@Composable
private fun PaywallSheet(context: PaywallContext, onSignIn: ((Analytics.SignInOrigin) -> Unit)?) {
    val entitlements = BillingStore.entitlements
    val busy = BillingStore.busy
    val isBusy = busy != null
    val scope = rememberCoroutineScope()
    val activity = findActivity(LocalContext.current)
    val uriHandler = LocalUriHandler.current
    val trialAvailable = entitlements.state == Entitlements.State.TrialAvailable
    val signedInToZotero = zoteroSignedIn()
    val signedInToBradania = BradaniaAccount.session != null
    val route = BillingStore.purchaseRoute
    // Sign-in is offered only for web purchases in editions with a library account.
    val signIn = onSignIn?.takeIf {
        BradaniaEdition.current.hasLibraryAccount &&
            route == PlayAvailability.PurchaseRoute.WEB &&
            Paywall.offersPurchaseSignIn(BillingStore.offersWebPurchase, signedInToZotero || signedInToBradania)
    }
    val emailPlace = EmailSignInOffer.onPurchaseScreen(signedInToZotero, signedInToBradania, signIn != null)
    val upgradeSource = BillingStore.upgrade.source
    val showsUpgrade = StudentUpgradeEligibility.showsUpgradeRow(
        BillingStore.offersWebPurchase,
        upgradeSource != null,
        entitlements.state,
    )
    val offersEmailForUpgrade = StudentUpgradeEligibility.offersEmailSignInForUpgrade(
        BillingStore.offersWebPurchase,
        StudentHandoffAndroid.center?.hasSeenHandoff == true,
        upgradeSource != null,
        signedInToBradania,
        emailPlace != null,
        entitlements.state,
    )

    // Keyed on showsUpgrade, so the event is logged each time the row switches to shown, not on
    // every recomposition. A null source is reported as ACCOUNT.
    LaunchedEffect(showsUpgrade) {
        if (showsUpgrade) {
            Analytics.upgradeShown(upgradeSource ?: StudentUpgradeEligibility.Source.ACCOUNT, context.wire)
        }
    }
    // Runs once each time the sheet enters composition.
    LaunchedEffect(Unit) {
        BillingStore.loadProducts()
    }
    // Keyed on ownership, so this re-checks each time owned products change. The sheet closes with
    // the UNLOCKED outcome only when closesOnUnlock agrees.
    LaunchedEffect(entitlements.owned) {
        if (Paywall.closesOnUnlock(Paywall.onScreen(entitlements.owned), entitlements.owned)) {
            Paywall.dismiss(Paywall.DismissOutcome.UNLOCKED)
        }
    }

    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.purchase_title),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            // Closing is blocked while a purchase, trial start or restore is in flight.
            IconButton(onClick = { Paywall.dismiss() }, enabled = !isBusy) {
                Icon(Icons.Filled.Close, contentDescription = null)
            }
        }
        Text(
            headline(entitlements, context),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            subheadline(entitlements, context),
            modifier = Modifier.padding(top = 6.dp, bottom = if (trialAvailable) 8.dp else 14.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (trialAvailable) {
            TrialNoChargeNote(false, Modifier.padding(bottom = 14.dp))
        }
        if (trialAvailable) {
            TrialPurposeSection()
            SectionGap()
        }
        FeatureSection()
        SectionGap()

        // Kept as a lambda so the same buy row can be placed first or after the trial row. The
        // first flag is passed through to OfferRow.
        val buyRow: @Composable (Boolean) -> Unit = { first ->
            OfferRow(
                stringResource(if (showsUpgrade) R.string.purchase_upgrade_title else R.string.purchase_buy_title),
                BillingStore.proPriceText,
                null,
                first,
                busy == BillingStore.Busy.PURCHASING,
                !isBusy,
            ) {
                Analytics.paywallAction(Analytics.PaywallAction.BUY)
                // The scope comes from rememberCoroutineScope and is cancelled when the sheet
                // leaves composition. The activity may be null when no Activity wraps the context.
                scope.launch { BillingStore.purchase(activity, route) }
            }
            if (signIn != null) {
                TextButton(onClick = { signIn(Analytics.SignInOrigin.PURCHASE) }, enabled = !isBusy) {
                    Text(stringResource(R.string.purchase_sign_in))
                }
            }
        }

        if (trialAvailable) {
            // Order comes from PurchaseButtons.buttons(). The spacer goes only between rows, never
            // before the first.
            PurchaseButtons.buttons().forEachIndexed { index, button ->
                if (index > 0) {
                    Spacer(Modifier.height(10.dp))
                }
                when (button) {
                    PurchaseButtons.Button.TRIAL -> {
                        TrialNoChargeNote(true, Modifier.padding(bottom = 10.dp))
                        // The trial lasts 14 days.
                        OfferRow(
                            stringResource(R.string.purchase_trial_start, 14),
                            stringResource(R.string.purchase_trial_free_note_play),
                            null,
                            index == 0,
                            busy == BillingStore.Busy.STARTING_TRIAL,
                            !isBusy,
                        ) {
                            Analytics.paywallAction(Analytics.PaywallAction.START_TRIAL)
                            scope.launch { BillingStore.startTrial() }
                        }
                        // A trial-start error is shown right under the trial row.
                        BillingStore.lastError?.let { ErrorLine(it) }
                    }
                    PurchaseButtons.Button.BUY -> buyRow(index == 0)
                }
            }
            // The day count and price text are format arguments, so the disclosure matches the 14
            // days and the price shown above.
            Footnote(editionStringResource(R.string.purchase_trial_disclosure, 14, BillingStore.proPriceText))
        } else {
            // With no trial on offer, the buy row is always first.
            buyRow(true)
        }
        // An error replaces the buy footer rather than appearing beside it.
        BillingStore.lastError?.let { ErrorLine(it) } ?: Footnote(stringResource(R.string.purchase_buy_footer))
        ComputerPaymentRow(!isBusy)
        SectionGap()

        TextButton(
            onClick = {
                Analytics.paywallAction(Analytics.PaywallAction.RESTORE)
                scope.launch { BillingStore.restore() }
            },
            enabled = !isBusy,
        ) {
            // A spinner replaces the label only for restore. Other busy states just disable the
            // button.
            if (busy == BillingStore.Busy.RESTORING) {
                Progress()
            } else {
                Text(stringResource(R.string.purchase_restore))
            }
        }
        Footnote(
            stringResource(
                if (BillingStore.offersWebPurchase) R.string.purchase_restore_footer_web
                else R.string.purchase_restore_footer,
            ),
        )
        if (emailPlace == EmailSignInOffer.Place.BESIDE_RESTORE) {
            EmailSignInLink(Analytics.EmailSignInOrigin.PURCHASE, !isBusy)
        }
        if (offersEmailForUpgrade) {
            EmailSignInLink(
                Analytics.EmailSignInOrigin.PURCHASE,
                !isBusy,
                label = stringResource(R.string.purchase_upgrade_email_link),
            )
        }
        SectionGap()

        val locale = appLocale()
        // Every legal link tap is logged as LEARN_MORE before the URI opens. These buttons stay
        // enabled while busy.
        val openLink: (String) -> Unit = { url ->
            Analytics.paywallAction(Analytics.PaywallAction.LEARN_MORE)
            uriHandler.openUri(url)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = { openLink(LegalLinks.terms(locale)) }) {
                Text(stringResource(R.string.purchase_terms))
            }
            TextButton(onClick = { openLink(LegalLinks.privacy(locale)) }) {
                Text(stringResource(R.string.purchase_privacy))
            }
            TextButton(onClick = { openLink(LegalLinks.support(locale)) }) {
                Text(stringResource(R.string.purchase_support))
            }
        }
    }

    // This sits outside the scrolling column, so it overlays the whole sheet. Both confirming and
    // dismissing only clear the flag.
    if (BillingStore.isAwaitingApproval) {
        AlertDialog(
            onDismissRequest = { BillingStore.isAwaitingApproval = false },
            confirmButton = {
                TextButton(onClick = { BillingStore.isAwaitingApproval = false }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.purchase_pending_title)) },
            text = { Text(stringResource(R.string.purchase_pending_body)) },
        )
    }
}

@Composable
private fun headline(entitlements: Entitlements, context: PaywallContext): String =
    when (entitlements.state) {
        // The remaining day count is used both to pick the plural form and as its format argument.
        Entitlements.State.TrialActive ->
            pluralStringResource(R.plurals.purchase_title_trial, entitlements.trialDaysRemaining, entitlements.trialDaysRemaining)
        Entitlements.State.ReadOnlyTrialEnded ->
            stringResource(if (context == PaywallContext.LOCKED_NOTE) R.string.purchase_title_trial_ended_locked else R.string.purchase_title_trial_ended)
        Entitlements.State.TrialAvailable, Entitlements.State.ReadOnlyFresh ->
            stringResource(
                if (context == PaywallContext.LOCKED_NOTE && entitlements.state == Entitlements.State.ReadOnlyFresh)
                    R.string.purchase_title_locked
                else R.string.purchase_title,
            )
        // An owner gets the generic title, since the sheet is expected to close on unlock.
        Entitlements.State.PaidOwner -> stringResource(R.string.purchase_title)
    }

@Composable
private fun subheadline(entitlements: Entitlements, context: PaywallContext): String =
    when (entitlements.state) {
        Entitlements.State.TrialActive ->
            stringResource(
                when (context) {
                    PaywallContext.ASSISTANT_FEATURE -> R.string.purchase_subtitle_trial_assistant
                    PaywallContext.UPGRADE_RETURN ->
                        PlayAvailability.purchaseRoute.run {
                            when {
                                // The sideloaded debug case is checked before plain web purchase,
                                // so it takes precedence.
                                offersWebPurchase && isSideloadedDebug ->
                                    R.string.purchase_subtitle_trial_active_debug_web
                                offersWebPurchase -> R.string.purchase_subtitle_trial_active_web
                                else -> R.string.purchase_subtitle_trial_active
                            }
                        }

                    else -> R.string.purchase_subtitle_trial_active

                },
            )
        Entitlements.State.ReadOnlyFresh ->
            stringResource(
                if (context == PaywallContext.LOCKED_NOTE) R.string.purchase_subtitle_never_used
                else R.string.purchase_subtitle_trial_available,
            )
        Entitlements.State.ReadOnlyTrialEnded ->
            stringResource(
                if (context == PaywallContext.LOCKED_NOTE) R.string.purchase_subtitle_ended_reason
                else R.string.purchase_subtitle_trial_ended_available,
                if (context == PaywallContext.ASSISTANT_FEATURE) 1 else 0,
            )
        Entitlements.State.TrialAvailable ->
            stringResource(
                when (context) {
                    PaywallContext.LOCKED_NOTE -> R.string.purchase_subtitle_locked
                    PaywallContext.FEATURE -> R.string.purchase_subtitle_feature
                    PaywallContext.ASSISTANT_FEATURE -> R.string.purchase_subtitle_assistant
                    PaywallContext.UPGRADE_RETURN ->
                        if (PlayAvailability.purchaseRoute.run {
                                offersWebPurchase && isSideloadedDebug
                            }) {
                            R.string.purchase_subtitle_local_pro_debug
                        } else if (offersWebPurchase && PlayAvailability.currentEdition.hasLibraryAccount) {
                            R.string.purchase_subtitle_zotero_pro
                        } else {
                            R.string.purchase_subtitle
                        }
                    PaywallContext.GENERIC -> R.string.purchase_subtitle

                },
            )
        // Owners get an empty subheadline, and the Text is still laid out.
        Entitlements.State.PaidOwner -> ""
    }

/**
 * Activity is itself a ContextWrapper, so it must be matched first. Otherwise the recursion would
 * unwrap past it. Returns null once a context that is not a wrapper is reached.
 */
private fun findActivity(context: Context): Activity? =
    when (context) {
        is Activity -> context
        is ContextWrapper -> findActivity(context.baseContext)
        else -> null
    }
