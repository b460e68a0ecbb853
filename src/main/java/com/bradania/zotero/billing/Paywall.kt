package com.bradania.zotero.billing

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.zotero.R
import com.bradania.zotero.ai.AndroidOnDeviceAI
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.edition.editionStringResource
import com.bradania.zotero.handoff.StudentHandoffAndroid
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.similar.ThemeSuggestions
import com.bradania.zotero.ui.HorizontalDivider
import com.bradania.zotero.ui.SupportLinks
import com.bradania.zotero.ui.appLocale
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.zotero.SignInFailure
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The single source of truth for *whether* a paywall is up, and which
 * message it carries.
 *
 * Only one paywall surface can be up at a time: presenting while one is
 * already up only swaps its message.
 */
internal object Paywall {

    /** The message shown. Null is no paywall. */
    var context by singletonStateOf<PaywallContext?>(null)
        private set

    /** The funnel's gate the paywall was reached from.
     *  Null while no paywall is up. */
    var gate: Analytics.PaywallGate? = null
        private set

    /** A purchase was just cancelled. The paywall stays up and says so. */
    var purchaseCancelledNote by singletonStateOf(false)
        private set

    /** A sign-in just failed after a hand-off from the paywall, together
     *  with the origin it was started from, so the failure is only shown
     *  on the surface that raised it. */
    private var failedSignIn by singletonStateOf<Pair<Analytics.SignInOrigin, Analytics.FailureReason>?>(null)

    /** The paywall handed over to a sign-in. Null means there is no
     *  sign-in in flight. */
    private var handedToSignIn: HandOver? = null

    /** Everything [handToSignIn] holds, copied out, so [signInEnded] can
     *  put the paywall back exactly where it was. */
    private data class HandOver(
        val context: PaywallContext,
        val gate: Analytics.PaywallGate?,
        val origin: Analytics.SignInOrigin,
    )

    /** Presents the paywall for [gate] if the current entitlements block it.
     *  Returns whether the caller may go on. */
    fun require(
        gate: Analytics.PaywallGate,
        reason: PaywallContext = PaywallContext.FEATURE_LOCKED,
        freeSurface: Boolean = false,
    ): Boolean {
        if (freeSurface) return true
        val entitlements = BillingStore.entitlements
        val context = blocked(entitlements, reason) ?: return true
        /**
         * When the trial would be offered but the gate is repaired first, the caller is still held
         * back, and no paywall is presented.
         */
        if (context == PaywallContext.TRIAL_OFFER && OpenRepairFirst.repairsInstead(gate, true)) {
            // A failure to log is swallowed so that it never changes the answer returned.
            runCatching {
                Log.d(
                    "BradaniaBilling",
                    "gate ${reason.name} (${gate.wire}) blocked (${entitlements.state}) → repair first",
                )
            }
            return false
        }
        runCatching {
            Log.d(
                "BradaniaBilling",
                "gate ${reason.name} (${gate.wire}) blocked (${entitlements.state}) → $context",
            )
        }
        present(context, gate)
        return false
    }

    /** Which paywall, if any, a surface handed its [reason] presents. Pure:
     *  [require] is the state-holding half. A person who can start the trial
     *  is offered it instead. */
    fun blocked(e: Entitlements, reason: PaywallContext, freeSurface: Boolean = false): PaywallContext? {
        // A free surface or unlocked entitlements never block, whatever the reason.
        if (freeSurface || e.isUnlocked) return null
        // The trial offer overrides any reason: with TrialAvailable, a SETTINGS reason still
        // yields TRIAL_OFFER.
        return if (e.state == Entitlements.State.TrialAvailable) PaywallContext.TRIAL_OFFER else reason
    }

    /** [require] for a paid surface; with [prompt] false it only answers and presents nothing. */
    fun requirePaidSurface(
        gate: Analytics.PaywallGate,
        reason: PaywallContext = PaywallContext.FEATURE_LOCKED,
        freeSurface: Boolean = false,
        prompt: Boolean = true,
    ): Boolean = if (prompt) require(gate, reason, freeSurface) else blocked(BillingStore.entitlements, reason, freeSurface) == null

    /** Where the paywall should send a non-purchaser: someone who can still
     *  start the trial is counted at the second paper, everyone else at the
     *  download. */
    fun fetchGate(e: Entitlements = BillingStore.entitlements): Analytics.PaywallGate =
        if (e.state == Entitlements.State.TrialAvailable) {
            Analytics.PaywallGate.SECOND_PAPER
        } else {
            Analytics.PaywallGate.DOWNLOAD
        }

    /** A sample paper is free to read. */
    fun isFreeSurface(paper: OpenPaper?): Boolean = paper != null && paper.isSample

    /** What the person held when the paywall first appeared, so a fresh
     *  unlock can be told apart from entitlements they already had.
     *  Null outside a paywall. */
    var openedWith: Set<EntitlementId>? = null
        private set

    /** Records [owned] as the baseline the first time it is called after
     *  the paywall was presented, and returns the baseline. */
    fun onScreen(owned: Set<EntitlementId>): Set<EntitlementId> =
        openedWith ?: owned.also { openedWith = it }

    /** Opens the paywall on [reason]. The funnel and the per-paywall state
     *  are only reset when no paywall was up yet. */
    fun present(reason: PaywallContext, gate: Analytics.PaywallGate) {
        // When only the message is being swapped, the shown event is not recorded again, and the
        // gate, notes and baseline from the first presentation are kept.
        if (context == null) {
            Analytics.paywallShown(reason.wire, gate)
            this.gate = gate
            purchaseCancelledNote = false
            failedSignIn = null
            handedToSignIn = null
            openedWith = null
        }
        context = reason
    }

    /** Whether the paywall should close itself because a purchase landed:
     *  the person now holds an entitlement they did not hold when it opened. */
    fun closesOnUnlock(openedWith: Set<EntitlementId>, now: Set<EntitlementId>): Boolean =
        (now - openedWith).isNotEmpty()

    val isAwaitingSignIn: Boolean
        get() = handedToSignIn != null

    /** The failed sign-in to show, only when it came from [origin]. */
    fun signInFailure(origin: Analytics.SignInOrigin): Analytics.FailureReason? =
        failedSignIn?.takeIf { it.first == origin }?.second

    /** Hand the paywall over to a visible sign-in. It is put back by
     *  [signInEnded]. Null on [context] is the tap landing late, after the
     *  sheet has gone. */
    fun handToSignIn(origin: Analytics.SignInOrigin) {
        // The gate is read before it is cleared, so it travels with the hand-off.
        val was = context ?: return
        Analytics.paywallAction(Analytics.PaywallAction.SIGN_IN_FIRST)
        handedToSignIn = HandOver(was, gate, origin)
        failedSignIn = null
        // openedWith and the cancelled note are left as they are, so they are still in place when
        // the paywall comes back.
        context = null
        gate = null
    }

    /** The hand-off is over: the paywall comes back on the message and gate
     *  it had, naming the failure if there is one worth showing. [failure]
     *  null is success. Returns true for a successful sign-in started from
     *  the trial offer. */
    fun signInEnded(failure: Analytics.FailureReason?): Boolean {
        val was = handedToSignIn ?: return false
        handedToSignIn = null
        // The paywall is restored directly rather than through present, so no second shown event
        // fires and the unlock baseline survives.
        context = was.context
        gate = was.gate
        // Only failures that SignInFailure::shows accepts are kept, tagged with the origin that
        // started the sign-in.
        failedSignIn = failure
            ?.takeIf(SignInFailure::shows)
            ?.let { was.origin to it }
        return failure == null && was.origin == Analytics.SignInOrigin.TRIAL
    }

    /** Note that a purchase was cancelled, if a paywall is up to carry it. */
    fun notePurchaseCancelled() {
        // With no paywall up, the cancellation is dropped.
        if (context == null) return
        purchaseCancelledNote = true
    }

    fun dismiss(outcome: DismissOutcome = DismissOutcome.CLOSED) {
        val was = context
        // Only a close of a visible paywall is counted, and it is counted with the message and
        // gate it was showing. Unlocks and sign-ins clear the same state silently.
        if (outcome == DismissOutcome.CLOSED && was != null) {
            Analytics.paywallAction(Analytics.PaywallAction.CLOSE)
            Analytics.paywallDismissed(was.wire, gate)
        }
        context = null
        gate = null
        purchaseCancelledNote = false
        failedSignIn = null
        openedWith = null
    }

    /** Whether the sheet offers signing in before a web purchase. */
    fun offersPurchaseSignIn(webPurchase: Boolean, signedIn: Boolean): Boolean = webPurchase && !signedIn

    /** How a paywall was closed. Only [CLOSED] is counted as a dismissal. */
    enum class DismissOutcome { CLOSED, UNLOCKED, SIGN_IN }
}

@Composable
fun PaywallOverlay(onSignIn: ((Analytics.SignInOrigin) -> Unit)? = null) {
    // Without a context from Paywall the overlay renders nothing and shows no dialog.
    val context = Paywall.context ?: return
    // While a purchase is in flight the dialog cannot be dismissed.
    val busy = BillingStore.busy != null
    // The dismiss lambda is remembered per busy value, so it always sees the current flag. It
    // handles back presses, while outside taps are blocked by dismissOnClickOutside.
    Dialog(
        onDismissRequest = remember(busy) {
            {
                if (!busy) Paywall.dismiss()
            }
        },
        properties = DialogProperties(dismissOnClickOutside = !busy, usePlatformDefaultWidth = false),
    ) {
        // Platform default width is off, so this 560dp cap and the 16dp padding set the sheet
        // width.
        Surface(
            modifier = Modifier.padding(16.dp).widthIn(max = 560.dp),
            shape = MaterialTheme.shapes.extraLarge,
            tonalElevation = 2.dp,
        ) {
            PaywallSheet(context, onSignIn)
        }
    }
}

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
                scope.launch {
                    when (route) {
                        PlayAvailability.PurchaseRoute.WEB -> openWebPurchase(showsUpgrade, uriHandler)
                        PlayAvailability.PurchaseRoute.PLAY_RELOAD -> loadPurchaseProducts()
                        PlayAvailability.PurchaseRoute.PLAY -> activity?.buyPro()
                    }
                }
            }
            if (signIn != null) {
                TextButton(onClick = { signIn(Analytics.SignInOrigin.PAYWALL) }, enabled = !isBusy) {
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
            TextButton(onClick = { openLink(SupportLinks.termsUrl(locale)) }) {
                Text(stringResource(R.string.purchase_terms))
            }
            TextButton(onClick = { openLink(SupportLinks.privacyUrl(locale)) }) {
                Text(stringResource(R.string.purchase_privacy))
            }
            TextButton(onClick = { openLink(SupportLinks.SUPPORT_URL) }) {
                Text(stringResource(R.string.purchase_support))
            }
            TextButton(
                onClick = { openRefundUrl(openLink, locale) },
                content = ComposableSingletonsPaywall.lambda_6forrefundLinkText,
            )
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

/**
 * The sheet's purchase row as a slot for the email sign-in layout, which decides [primary].
 * Sign-in clears the last billing error and hands over to sign-in before calling [onSignIn].
 */
private fun purchaseRowSlot(
    scope: CoroutineScope,
    busy: BillingStore.Busy?,
    isBusy: Boolean,
    route: PlayAvailability.PurchaseRoute,
    trialOffered: Boolean,
    upgrade: Boolean,
    activity: Activity?,
    onSignIn: ((Analytics.SignInOrigin) -> Unit)?,
    place: EmailSignInOffer.Place,
): @Composable (primary: Boolean) -> Unit = { primary ->
    val signIn = onSignIn?.let { callback ->
        remember(callback) {
            {
                // Keyed on the callback by the surrounding remember, so this lambda is rebuilt
                // only when onSignIn changes.
                BillingStore.lastError = null
                Paywall.handToSignIn(Analytics.SignInOrigin.PAYWALL)
                callback(Analytics.SignInOrigin.PAYWALL)
            }
        }
    }
    PurchaseRow(
        scope,
        busy,
        isBusy,
        route,
        primary,
        trialOffered,
        upgrade,
        activity,
        signIn,
        place == EmailSignInOffer.Place.UNDER_ZOTERO_SIGN_IN,
    )
}

private fun openPrivacyUrl(onOpenUrl: (String) -> Unit, locale: Locale) {
    onOpenUrl(SupportLinks.privacyUrl(locale))
}

private fun openTermsUrl(onOpenUrl: (String) -> Unit, locale: Locale) {
    onOpenUrl(SupportLinks.termsUrl(locale))
}

private fun openRefundUrl(onOpenUrl: (String) -> Unit, locale: Locale) {
    onOpenUrl(SupportLinks.refundUrl(locale))
}

@Composable
private fun PurchaseRow(
    scope: CoroutineScope,
    busy: BillingStore.Busy?,
    isBusy: Boolean,
    route: PlayAvailability.PurchaseRoute,
    primary: Boolean,
    trialOffered: Boolean,
    upgrade: Boolean,
    activity: Activity?,
    onSignIn: (() -> Unit)?,
    emailSignIn: Boolean,
) {
    // Web checkout route.
    if (route == PlayAvailability.PurchaseRoute.WEB) {
        // Returning here means the cancelled-purchase note at the end is never shown on the web
        // route.
        WebPurchaseSection(scope, busy, isBusy, primary, onSignIn, emailSignIn, upgrade, trialOffered)
        return
    }
    // Play route without loaded products: offer a product reload.
    if (route == PlayAvailability.PurchaseRoute.PLAY_RELOAD) {
        OutlinedButton(
            onClick = { scope.launch { loadPurchaseProducts() } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBusy,
        ) {
            // The spinner replaces the label only while products load. Other busy states keep the
            // retry text on a disabled button.
            if (busy == BillingStore.Busy.LOADING_PRODUCTS) {
                Progress()
            } else {
                Text(stringResource(R.string.purchase_buy_retry))
            }
        }
        // Returning here also skips the cancelled-purchase note while products still need
        // reloading.
        return
    }
    // Play route: the purchase starts only when the user taps.
    val onBuy = {
        // Records the buy tap, then starts the purchase when an activity is available.
        Analytics.paywallAction(Analytics.PaywallAction.BUY)
        if (activity != null) scope.launch { activity.buyPro() }
    }
    // Both branches share onBuy. When activity is null, the tap is still recorded but no purchase
    // starts.
    if (trialOffered) {
        OfferRow(
            title = BillingStore.proPriceText,
            subtitle = stringResource(R.string.purchase_buy_title),
            detail = stringResource(R.string.purchase_buy_subtitle),
            primary = primary,
            showProgress = busy == BillingStore.Busy.PURCHASING,
            enabled = !isBusy,
            onClick = onBuy,
        )
    } else {
        // This button is always filled. [primary] only affects the trial layout.
        Button(onClick = onBuy, enabled = !isBusy, modifier = Modifier.fillMaxWidth()) {
            BuyLabel(busy)
        }
        Text(
            text = stringResource(R.string.purchase_buy_subtitle),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
    // Shown after a purchase was cancelled.
    if (Paywall.purchaseCancelledNote) PurchaseCancelledNote(trialOffered)
}

/**
 * Full-width offer row: a button showing the offer text, or a progress indicator while busy.
 * The trailing [title] is shown only when it is set.
 */
@Composable
private fun OfferRow(
    title: String?,
    subtitle: String,
    detail: String?,
    primary: Boolean,
    showProgress: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val content: @Composable RowScope.() -> Unit = {
        if (showProgress) {
            // The spinner replaces all the content, but the button keeps its full width.
            Progress()
        } else {
            // Weight 1 makes the text column fill the leftover width, which pushes the title to
            // the trailing edge.
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                Text(subtitle, fontWeight = FontWeight.SemiBold)
                if (detail != null) {
                    Text(
                        detail,
                        style = MaterialTheme.typography.bodySmall,
                        color = LocalContentColor.current.copy(alpha = 0.78f),
                    )
                }
            }
            if (title != null) {
                Spacer(Modifier.width(10.dp))
                Text(title, fontWeight = FontWeight.SemiBold)
            }
        }
    }
    // Both styles share the same content lambda, so they differ only in how the button looks.
    if (primary) {
        Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled, content = content)
    } else {
        OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled, content = content)
    }
}

/**
 * Web checkout: a buy button (or an [OfferRow]) that opens the hosted checkout, followed by
 * footnotes and the optional sign-in affordances.
 */
@Composable
private fun WebPurchaseSection(
    scope: CoroutineScope,
    busy: BillingStore.Busy?,
    isBusy: Boolean,
    primary: Boolean,
    onSignIn: (() -> Unit)?,
    emailSignIn: Boolean,
    upgrade: Boolean = false,
    /** `true` = shown as an [OfferRow]; `false` (default) = a plain button with the subtitle below. */
    row: Boolean = false,
) {
    val scope_ = scope
    val uriHandler = LocalUriHandler.current
    // Remembered on scope, upgrade flag and URI handler, so the click lambda stays the same across
    // recompositions and is rebuilt only when one of these changes. The URL is read only when the
    // coroutine runs, not when the lambda is built.
    val onBuy = remember(scope_, upgrade, uriHandler) {
        {
            // Logged before the launch, so the click is counted even if opening the URL fails.
            Analytics.paywallAction(Analytics.PaywallAction.BUY)
            scope_.launch { openWebPurchase(upgrade, uriHandler) }
            // Makes the lambda's type () -> Unit rather than returning the Job from launch, so it
            // fits the onClick parameters.
            Unit
        }
    }
    // Title and subtitle switch to the upgrade wording when upgrading.
    val title = stringResource(
        if (upgrade) R.string.purchase_upgrade_title else R.string.purchase_web_buy,
    )
    val subtitle = stringResource(
        if (upgrade) R.string.purchase_upgrade_subtitle else R.string.purchase_buy_subtitle,
    )
    if (row) {
        // The paywall row.
        OfferRow(
            title = title,
            subtitle = subtitle,
            detail = null,
            primary = primary,
            showProgress = busy == BillingStore.Busy.OPENING_CHECKOUT,
            enabled = !isBusy,
            onClick = onBuy,
        )
    } else {
        val buyButtonModifier = Modifier.fillMaxWidth()
        val buyContent: @Composable RowScope.() -> Unit = {
            if (busy == BillingStore.Busy.OPENING_CHECKOUT) {
                Progress()
            } else {
                Text(title)
            }
        }
        if (primary) {
            Button(
                onClick = onBuy,
                modifier = buyButtonModifier,
                enabled = !isBusy,
                content = buyContent,
            )
        } else {
            OutlinedButton(
                onClick = onBuy,
                modifier = buyButtonModifier,
                enabled = !isBusy,
                content = buyContent,
            )
        }
        // Explain what the button means.
        Text(
            subtitle,
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    Footnote(stringResource(R.string.purchase_web_buy_note))
    // Shown only while the store's flag says a web purchase is pending.
    if (BillingStore.awaitingWebPurchase) {
        Footnote(stringResource(R.string.purchase_web_buy_opened))
    }
    // Full-width sign-in button below the buy button, with the last sign-in failure under it.
    if (onSignIn != null) {
        OutlinedButton(
            onClick = onSignIn,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            enabled = !isBusy,
        ) { Text(stringResource(R.string.purchase_sign_in)) }
        // Only failures recorded for the paywall origin show here.
        val signinError = Paywall.signInFailure(Analytics.SignInOrigin.PAYWALL)
        if (signinError != null) {
            ErrorLine(stringResource(SignInFailure.message(signinError)))
        }
    }
    // Email sign-in link for the purchase flow; its callback clears the last billing error.
    if (emailSignIn) {
        // Has no remember keys, so one lambda lasts for the whole time this stays composed.
        val onMintFailed = remember { { BillingStore.lastError = null; Unit } }
        EmailSignInLink(
            origin = Analytics.EmailSignInOrigin.PURCHASE,
            enabled = !isBusy,
            modifier = Modifier.fillMaxWidth(),
            onOpen = onMintFailed,
        )
    }
}

/**
 * Label of the buy button: the purchase title followed by the price text from
 * [BillingStore.proPriceText].
 *
 * While a purchase is in flight (`BillingStore.Busy.PURCHASING`) the label is
 * replaced by a spinner.
 */
@Composable
private fun BuyLabel(busy: BillingStore.Busy?) {
    // Only PURCHASING swaps in the spinner; null and every other Busy value still show the title
    // and price.
    if (busy == BillingStore.Busy.PURCHASING) {
        Progress()
    } else {
        Text(stringResource(R.string.purchase_buy_title))
        Spacer(Modifier.width(10.dp))
        Text(BillingStore.proPriceText, fontWeight = FontWeight.SemiBold)
    }
}

/** Small spinner used on the buy button. */
@Composable
private fun Progress() {
    CircularProgressIndicator(
        modifier = Modifier.size(18.dp),
        strokeWidth = 2.dp,
    )
}

@Composable
private fun SectionGap() {
    // The 12 dp of vertical padding applies above and below the divider, so each gap is 24 dp plus
    // the line.
    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
}

@Composable
private fun ErrorLine(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 6.dp),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Note shown for a cancelled purchase. Uses neutral colors rather than the
 * error style of [ErrorLine], since cancelling is the user's choice. When
 * [trialOffered] the note mentions the 14-day trial.
 */
@Composable
private fun PurchaseCancelledNote(trialOffered: Boolean) {
    val text = if (trialOffered) {
        // The 14 fills the day-count placeholder of the string resource and is a literal here, not
        // read from the offer.
        stringResource(R.string.purchase_cancelled_note_trial, 14)
    } else {
        stringResource(R.string.purchase_cancelled_note)
    }
    Text(
        text = text,
        modifier = Modifier.padding(top = 6.dp),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun Footnote(text: String) {
    // Same padding and style as the other notes, but onSurfaceVariant keeps footnotes dimmer than
    // the onSurface cancelled note.
    Text(
        text = text,
        modifier = Modifier.padding(top = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Confirmation green for the no-charge shield. */
private val NO_CHARGE_GREEN = Color(0xFF3E8E4E)

/** The no-charge cue: a green shield beside the no-charge title. [detail] enlarges the title and
 *  adds a second line naming the 14-day trial. The row is merged into one node for assistive
 *  technology. */
@Composable
private fun TrialNoChargeNote(detail: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Decorative only: with no description, the merged node is read from the title and detail
        // text alone.
        Icon(
            Icons.Filled.VerifiedUser,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = NO_CHARGE_GREEN,
        )
        Spacer(Modifier.width(10.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                stringResource(R.string.purchase_trial_no_charge_title),
                style = if (detail) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            if (detail) {
                Text(
                    stringResource(R.string.purchase_trial_no_charge_detail, 14),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }
    }
}

/**
 * Emits its texts with no layout of its own, so they stack in the caller's Column; inside a Row
 * they would sit side by side.
 */
@Composable
private fun TrialPurposeSection() {
    Text(stringResource(R.string.purchase_trial_purpose_header), style = MaterialTheme.typography.titleSmall)
    // The items come from edition-specific strings, while the header and footnote are shared by
    // every edition.
    PurposeRow(editionStringResource(R.string.purchase_trial_purpose_item1), primary = false)
    // Only the second item is emphasized; the first stays muted.
    PurposeRow(editionStringResource(R.string.purchase_trial_purpose_item2), primary = true)
    Footnote(stringResource(R.string.purchase_trial_purpose_survives))
}

/**
 * A primary row is drawn in full-contrast SemiBold; otherwise it is muted and normal weight.
 */
@Composable
private fun PurposeRow(text: String, primary: Boolean) {
    Row(
        modifier = Modifier.padding(top = 4.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The bullet stays muted even on the primary row, so only the text gains emphasis.
        Text("・", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            color = if (primary) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

@Composable
private fun FeatureSection() {
    Text(
        stringResource(R.string.purchase_feature_header),
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(bottom = 4.dp),
    )
    // Rows that need a library account are only listed for editions that have one.
    val hasLibraryAccount = BradaniaEdition.current.hasLibraryAccount
    if (hasLibraryAccount) {
        FeatureRow(Icons.Outlined.Sync, stringResource(R.string.purchase_feature_sync), included = true)
    }
    FeatureRow(
        Icons.Outlined.CloudDownload,
        editionStringResource(R.string.purchase_feature_download),
        included = true,
    )
    if (hasLibraryAccount) {
        FeatureRow(Icons.Outlined.UploadFile, stringResource(R.string.purchase_feature_add_pdf), included = true)
    }
    FeatureRow(Icons.AutoMirrored.Outlined.MenuBook, stringResource(R.string.purchase_feature_reading_mode), included = true)
    FeatureRow(Icons.Outlined.VerticalSplit, stringResource(R.string.purchase_feature_dual_pane), included = true)
    FeatureRow(Icons.Outlined.TableChart, stringResource(R.string.purchase_feature_extract), included = true)
    FeatureRow(Icons.Outlined.ViewInAr, stringResource(R.string.purchase_feature_structures), included = true)
    FeatureRow(Icons.Outlined.FindInPage, stringResource(R.string.similar_find), included = true)
    FeatureRow(
        Icons.Outlined.Language,
        stringResource(R.string.purchase_feature_translation),
        included = true,
    )
    // The AI row depends on whether on-device AI is offered; if not, passage support is
    // checked in the background and the row may switch to the passages variant.
    val context = LocalContext.current
    val aiProvisioned = AndroidOnDeviceAI.isOffered(context)
    // Starts as false, so the first frames choose the AI row as if passages were unavailable. The
    // row can appear or change once the background check returns.
    val aiPassagesProvisioned by
        produceState(false, aiProvisioned) {
            // Runs only when on-device AI is not offered; otherwise the value stays at its initial
            // false. The check runs on the IO dispatcher to keep it off the main thread, and
            // restarts whenever aiProvisioned changes.
            if (!aiProvisioned) value = withContext(Dispatchers.IO) { passagesRunHere(context) }
        }
    // Both flags go through unchanged; which variant, if any, to show is decided by
    // ThemeSuggestions.purchaseRow.
    when (ThemeSuggestions.purchaseRow(aiProvisioned, aiPassagesProvisioned)) {
        ThemeSuggestions.AIRow.ALL ->
            FeatureRow(
                Icons.Outlined.AutoAwesome,
                stringResource(R.string.purchase_feature_ai),
                included = true,
            )
        ThemeSuggestions.AIRow.PASSAGES ->
            FeatureRow(
                Icons.Outlined.AutoAwesome,
                stringResource(R.string.purchase_feature_ai_related),
                included = true,
            )
        // A null choice draws no AI row at all, so the rows after it simply move up.
        null -> {}
    }
    if (hasLibraryAccount) {
        FeatureRow(Icons.Outlined.FolderOpen, stringResource(R.string.purchase_feature_watch_folder), included = true)
    }
    FeatureRow(Icons.Outlined.Draw, stringResource(R.string.purchase_feature_annotate), included = true)
    if (hasLibraryAccount) {
        FeatureRow(Icons.AutoMirrored.Outlined.Send, stringResource(R.string.purchase_feature_send_notes), included = true)
    }
    FeatureRow(Icons.Outlined.Lightbulb, stringResource(R.string.purchase_feature_surfaces), included = true)
    // Every row from here on passes included = false, so the list shows all included rows before
    // any excluded one.
    FeatureRow(
        Icons.Outlined.Description,
        editionStringResource(R.string.purchase_feature_read_downloaded),
        included = false,
    )
    FeatureRow(Icons.Outlined.Layers, stringResource(R.string.purchase_feature_reopen), included = false)
    FeatureRow(Icons.Outlined.Share, stringResource(R.string.purchase_feature_export), included = false)
    FeatureRow(
        Icons.Outlined.Download,
        stringResource(R.string.purchase_feature_archive_import),
        included = false,
    )
    FeatureRow(Icons.Outlined.ManageSearch, stringResource(R.string.purchase_feature_search), included = false)
    FeatureRow(Icons.Outlined.PhotoLibrary, stringResource(R.string.purchase_feature_figure_panel), included = false)
    FeatureRow(Icons.Outlined.FormatQuote, stringResource(R.string.purchase_feature_cite), included = false)
    FeatureRow(Icons.Outlined.Science, stringResource(R.string.purchase_feature_sample), included = false)
    // The footer always comes after the last feature row, whichever gated rows were drawn.
    Footnote(stringResource(R.string.purchase_feature_footer))
}

/**
 * One feature line with a paid or free tag.
 */
@Composable
private fun FeatureRow(icon: ImageVector, title: String, included: Boolean) {
    // The icon and the tag share one tint, so paid features stand out in the primary colour and
    // free ones stay muted.
    val tint = if (included) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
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
            stringResource(if (included) R.string.purchase_feature_tag_paid else R.string.purchase_feature_tag_free),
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
