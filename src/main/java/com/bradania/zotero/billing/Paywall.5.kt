package com.bradania.zotero.billing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.SignInFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
            scope_.launch {
                uriHandler.openUri(if (upgrade) BillingStore.upgradeUrl else BillingStore.checkoutUrl)
            }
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
            onSent = onMintFailed,
        )
    }
}
