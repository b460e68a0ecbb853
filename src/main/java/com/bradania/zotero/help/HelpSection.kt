/*
 * Builds the help block of the settings as a column of tappable rows. Each row's handler calls
 * HintCenter or Analytics, or flips a local flag. Three rememberSaveable flags hold whether the
 * icon legend, the What's New dialog and the desktop-link dialog are open, so they stay open
 * across activity recreation such as rotation. The two dialogs are composed after the column and
 * close by clearing their flag. IconLegendList, the body the legend row expands, walks
 * IconLegend.groupsShown() and lays out each group's title and rows.
 */
package com.bradania.zotero.help

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs

/**
 * The help part of the settings: hints on or off, resetting them, the latest What's New cards,
 * the icon legend, and sending the desktop link.
 */
@Composable
fun HelpSection() {
    val context = LocalContext.current
    var legendOpen by rememberSaveable { mutableStateOf(false) }
    var whatsNewOpen by rememberSaveable { mutableStateOf(false) }
    var desktopLink by rememberSaveable { mutableStateOf(false) }
    Column {
        // Flips the setting by reading HintCenter.disabled at tap time and writing its inverse, so
        // the row and its trailing control never keep a copy of the value.
        HelpRow(R.string.help_hints_off, R.string.help_hints_off_detail, `ComposableSingletons$HelpSectionKt`.hintsOffSwitch) {
            HintCenter.setHintsDisabled(!HintCenter.disabled)
        }
        HelpRow(R.string.help_hints_reset, R.string.help_hints_reset_detail) {
            // Hint state is reset first, then a short toast confirms it through the composition's
            // context.
            HintCenter.resetAll()
            Toast.makeText(context, R.string.help_hints_reset_done, Toast.LENGTH_SHORT).show()
        }
        // Only raises the flag; the dialog itself is composed after the column, outside the list
        // layout.
        HelpRow(R.string.help_whats_new_row, R.string.help_whats_new_row_detail) { whatsNewOpen = true }
        HelpRow(R.string.help_icons_row, R.string.help_icons_row_detail) {
            // Only opening the legend is counted.
            if (!legendOpen) Analytics.iconLegendOpened()
            legendOpen = !legendOpen
        }
        // The legend expands and collapses in place under its row, animating each time legendOpen
        // changes.
        AnimatedVisibility(legendOpen, content = `ComposableSingletons$HelpSectionKt`.iconLegend)
        OutlinedButton(
            onClick = { desktopLink = true },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            content = `ComposableSingletons$HelpSectionKt`.desktopSendShortLabel,
        )
    }
    // Closing the dialog clears whatsNewOpen, which removes both the dialog and its effect on the
    // next composition, so a later opening counts again.
    if (whatsNewOpen) {
        // The catalog depends on the e-ink preference as read at composition. Analytics reports
        // catalog.latest, while the dialog shows WhatsNew.latest(catalog).
        val catalog = AndroidWhatsNew.catalogFor(AppPrefs.einkOptimized)
        // Counted once per opening, not on every recomposition of the open dialog.
        LaunchedEffect(Unit) {
            Analytics.whatsNewShown(catalog.latest, Analytics.WhatsNewVia.SETTINGS)
        }
        WhatsNewDialog(WhatsNew.latest(catalog), onClose = { whatsNewOpen = false })
    }
    if (desktopLink) {
        // Shown with the SETTINGS placement; dismissing it clears desktopLink.
        DesktopLinkDialog(DesktopLink.Placement.SETTINGS, onDismiss = { desktopLink = false })
    }
}

/** One tappable row of the help section: [title] over [detail], with an optional [trailing] control. */
@Composable
private fun HelpRow(title: Int, detail: Int, trailing: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
    // The click is set on the whole item, so the headline, the detail and the trailing control all
    // share one handler.
    ListItem(
        headlineContent = { Text(stringResource(title)) },
        supportingContent = { Text(stringResource(detail)) },
        trailingContent = trailing,
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/** The icon legend: each group's title over its icons and what they do. */
@Composable
fun IconLegendList(modifier: Modifier = Modifier) {
    Column(modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Groups come in the order groupsShown returns. Each title has extra top padding to
        // separate it from the previous group's rows.
        IconLegend.groupsShown().forEach { group ->
            Text(
                stringResource(group.title),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 10.dp),
            )
            group.rows.forEach { row ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The icon has no content description; the label beside it carries the
                    // readable text.
                    Icon(row.icon, contentDescription = null, modifier = Modifier.size(22.dp))
                    Text(stringResource(row.label), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
