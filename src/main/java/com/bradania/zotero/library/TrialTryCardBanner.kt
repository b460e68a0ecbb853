/*
 * Shows a dismissible library card that offers the ink and split tools, and turns a tap on either
 * tool into a reader open request. TrialTryCardBanner gathers onboarding, billing, width and
 * first-steps state, then asks TrialTryCard for a card, and draws nothing when it gets null. Once
 * a card is showing, it is reported as shown. Each tool tap goes through openTryCard, which
 * records the tap and then opens either the user's last own paper or the sample. TrialTryCardView
 * lays out only the buttons that the card's flags allow.
 */
package com.bradania.zotero.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Entitlements
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.onboarding.TrialTryCard
import com.bradania.zotero.reader.isCompactReaderWidth
import com.bradania.zotero.reader.InkOpenRequest
import com.bradania.zotero.reader.NextOpenRequest
import com.bradania.zotero.reader.SplitOpenRequest
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Shows the trial try card in the library when [TrialTryCard] decides one is
 * due; renders nothing otherwise.
 */
@Composable
fun TrialTryCardBanner(
    model: LibraryModel,
    onOpenPaper: (ZoteroClient.RemoteDocument, NextOpenRequest) -> Unit,
    onOpenSample: (NextOpenRequest) -> Unit,
) {
    // The welcome counts as behind only when onboarding is done and the terms are accepted. The
    // elvis return ends composition here when card yields null, so no effect or callback below is
    // set up for a hidden card.
    val card = TrialTryCard.card(
        welcomeIsBehind = AppPrefs.onboardingDone && AppPrefs.termsAccepted,
        trialActive = BillingStore.entitlements.state is Entitlements.State.TrialActive,
        compactWidth = isCompactReaderWidth(),
        firstStepsCard = firstStepsDisplayNow(model),
    ) ?: return

    // Keyed on Unit, the effect runs once each time the card enters composition, not on every
    // recomposition. If the card leaves and later returns, noteShown runs again.
    LaunchedEffect(Unit) { TrialTryCard.noteShown() }

    // Remembering the lambdas, keyed on the model and both callbacks, keeps the same instances
    // across recompositions until one of those keys changes. This gives the buttons stable onClick
    // values.
    val openInk = remember(model, onOpenPaper, onOpenSample) {
        { openTryCard(model, onOpenPaper, onOpenSample, Analytics.TryCardFeature.INK) }
    }
    val openSplit = remember(model, onOpenPaper, onOpenSample) {
        { openTryCard(model, onOpenPaper, onOpenSample, Analytics.TryCardFeature.SPLIT) }
    }
    // Needs no keys, because dismiss takes nothing from this composable's parameters.
    val dismiss = remember { { TrialTryCard.dismiss() } }

    TrialTryCardView(
        card = card,
        onInk = openInk,
        onSplit = openSplit,
        onDismiss = dismiss,
    )
}

/**
 * Opens the tapped tool on the user's own last paper when it is still in the
 * library, otherwise on the sample.
 */
private fun openTryCard(
    model: LibraryModel,
    onOpenPaper: (ZoteroClient.RemoteDocument, NextOpenRequest) -> Unit,
    onOpenSample: (NextOpenRequest) -> Unit,
    feature: Analytics.TryCardFeature,
) {
    // The tap is recorded before the paper is looked up, so it counts whether the user's paper or
    // the sample ends up opening.
    TrialTryCard.noteTapped(feature)
    // Any feature other than INK maps to SplitOpenRequest.
    val request: NextOpenRequest =
        if (feature == Analytics.TryCardFeature.INK) InkOpenRequest else SplitOpenRequest
    // lastOwnPaperId is given the current document ids, and the id it returns is matched against
    // model.documents again. If it returns null, or its id matches no document, paper stays null
    // and the sample opens.
    val lastId = TrialTryCard.lastOwnPaperId(model.documents.map { it.id })
    val paper = lastId?.let { id -> model.documents.find { it.id == id } }
    // If several documents share the id, find picks the first one.
    if (paper != null) onOpenPaper(paper, request) else onOpenSample(request)
}

/**
 * The card surface: a soft primary tint with a title row, a dismiss button and
 * one button per tool the card offers.
 */
@Composable
fun TrialTryCardView(
    card: TrialTryCard.Card,
    onInk: () -> Unit,
    onSplit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The primary color tints the icon and, at 0.1 alpha, fills the card background.
    val primary = MaterialTheme.colorScheme.primary
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = primary.copy(alpha = 0.1f),
    ) {
        // The end padding is only 4 dp so the dismiss button sits close to the edge. The FlowRow
        // below adds its own 10 dp end padding for the buttons.
        Column(modifier = Modifier.padding(start = 14.dp, end = 4.dp, top = 2.dp, bottom = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Outlined.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = primary,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    stringResource(R.string.library_try_card_title),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // The weighted spacer takes all leftover width and pushes the dismiss button to
                // the end of the row.
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onDismiss, content = `ComposableSingletons$TrialTryCardBannerKt`.`lambda$_1529073860`)
            }
            // FlowRow so the buttons wrap onto a second line when the row is too narrow.
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(start = 28.dp, end = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each tool button appears only when its card flag is set. If both flags are
                // false, the button row is empty but the title and dismiss button still show.
                if (card.showsInk) {
                    TryButton(
                        icon = Icons.Outlined.Draw,
                        label = stringResource(R.string.library_try_card_ink),
                        onClick = onInk,
                    )
                }
                if (card.showsSplit) {
                    TryButton(
                        icon = Icons.Outlined.VerticalSplit,
                        label = stringResource(R.string.library_try_card_split),
                        onClick = onSplit,
                    )
                }
            }
        }
    }
}

@Composable
private fun TryButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        modifier = Modifier.heightIn(min = 30.dp),
    ) {
        // A null contentDescription makes the icon decorative, so the label text alone describes
        // the button.
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}
