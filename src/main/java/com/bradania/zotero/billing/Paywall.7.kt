package com.bradania.zotero.billing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.edition.editionStringResource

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
