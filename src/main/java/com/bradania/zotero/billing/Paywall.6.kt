package com.bradania.zotero.billing

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.ui.HorizontalDivider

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
