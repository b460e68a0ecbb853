/*
 * Renders a full-screen dialog that lists trial-card variants under the library title for visual
 * checking, with two buttons at the end. The card actions do nothing. Dismissing the dialog or
 * pressing either button calls onClose, so the caller owns visibility. The first button also
 * presents the trial-offer paywall through the banner gate.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.zotero.R
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.PaywallContext
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.onboarding.TrialTryCard

/** Screen probe for the trial-style card variants. */
object TrialTryCardProbe {
    const val EXTRA = "tryCardProbe"

    @Composable
    fun Show(onClose: () -> Unit) {
        // Covers ink with split, ink alone and split alone; no variant has both flags false.
        val variants = listOf(
            TrialTryCard.Card(showsInk = true, showsSplit = true),
            TrialTryCard.Card(showsInk = true, showsSplit = false),
            TrialTryCard.Card(showsInk = false, showsSplit = true),
        )
        // Turning off the platform default width lets the Surface's fillMaxSize span the whole
        // window instead of the narrower platform dialog width.
        Dialog(
            onDismissRequest = onClose,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // safeDrawingPadding keeps the full-window content clear of system bars and
                // cutouts.
                Column(
                    modifier = Modifier
                        .safeDrawingPadding()
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(R.string.library_title),
                        style = MaterialTheme.typography.headlineMedium,
                        modifier = Modifier.padding(top = 16.dp),
                    )
                    for (card in variants) {
                        // Each callback is a remembered empty lambda, so the cards can be tapped
                        // without side effects and receive the same lambda instance across
                        // recompositions.
                        TrialTryCardView(
                            card = card,
                            onInk = remember { {} },
                            onSplit = remember { {} },
                            onDismiss = remember { {} },
                        )
                    }
                    TextButton(
                        onClick = remember(onClose) { { onClose(); Paywall.present(PaywallContext.TRIAL_OFFER, Analytics.PaywallGate.BANNER) } },
                        modifier = Modifier.padding(top = 16.dp),
                        content = `ComposableSingletons$TrialTryCardProbeKt`.`lambda$1755310448`,
                    )
                    // Closes without presenting the paywall.
                    TextButton(onClick = onClose, content = `ComposableSingletons$TrialTryCardProbeKt`.`lambda$_260988337`)
                }
            }
        }
    }
}
