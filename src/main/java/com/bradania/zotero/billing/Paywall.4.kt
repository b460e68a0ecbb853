package com.bradania.zotero.billing

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.SupportLinks
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
            onClick = { scope.launch { purchaseRowReload() } },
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
        if (activity != null) scope.launch { purchaseRowBuy(activity) }
    }
    // Both branches share onBuy. When activity is null, the tap is still recorded but no purchase
    // starts.
    if (trialOffered) {
        OfferRow(
            title = stringResource(R.string.purchase_buy_title),
            subtitle = stringResource(R.string.purchase_buy_subtitle),
            value = BillingStore.proPriceText,
            primary = primary,
            busy = busy == BillingStore.Busy.PURCHASING,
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

/** An offer button with title, subtitle and value; filled when [primary], outlined otherwise. */
@Composable
private fun OfferRow(
    title: String,
    subtitle: String,
    value: String,
    primary: Boolean,
    busy: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // One content lambda serves both button styles, so filled and outlined rows lay out the same.
    // weight(1f) pushes the value or spinner to the end.
    val content: @Composable RowScope.() -> Unit = {
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
        }
        if (busy) Progress() else Text(value)
    }
    // Shared by both styles so switching [primary] does not change the row's size.
    val values = PaddingValues(horizontal = 16.dp, vertical = 10.dp)
    if (primary) {
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            contentPadding = values,
            content = content,
        )
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            contentPadding = values,
            content = content,
        )
    }
}
