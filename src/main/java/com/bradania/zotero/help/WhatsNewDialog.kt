/*
 * Shows a scrollable What's New dialog with one row per WhatsNewCard: an icon, a title and body
 * from AndroidWhatsNew, and buttons chosen by the card's action string. Every button press first
 * logs the card through Analytics, then applies the role layout in AppPrefs, opens the desktop
 * link dialog, calls the caller's onAcrossPapers, or opens the card's Guide page. The desktopLink
 * flag is the only local state, and it links the card buttons to the DesktopLinkDialog shown after
 * the main Dialog.
 */
package com.bradania.zotero.help

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.appLocale

/** What's New dialog: feature cards with their actions and Guide links. */
@Composable
fun WhatsNewDialog(cards: List<WhatsNewCard>, onAcrossPapers: (() -> Unit)? = null, onClose: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    // Passed into every Guide URL so links open in the app's language.
    val _lang = appLocale()
    // rememberSaveable keeps the desktop link dialog open across configuration changes such as
    // rotation.
    var desktopLink by rememberSaveable { mutableStateOf(false) }
    // The platform default width is turned off, so the 16dp padding and the 560dp cap on the
    // Surface set the width instead.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.padding(16.dp).widthIn(max = 560.dp),
            shape = MaterialTheme.shapes.extraLarge,
            tonalElevation = 2.dp,
        ) {
            // Scroll comes before padding, so the 24dp padding scrolls with the content; a long
            // card list scrolls instead of overflowing.
            Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp)) {
                Text(stringResource(R.string.whatsnew_title), style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.semantics { heading() })
                // An empty list leaves only the title and the Close row.
                cards.forEach { card ->
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 18.dp), verticalAlignment = Alignment.Top) {
                        Box(modifier = Modifier.padding(top = 2.dp)) {
                            // The icon is not read by screen readers because the title beside it
                            // carries the meaning.
                            Icon(
                                AndroidWhatsNew.iconOf(card), contentDescription = null,
                                modifier = Modifier.size(26.dp), tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                        // weight(1f) gives the text column all the width left after the icon.
                        Column(modifier = Modifier.padding(start = 14.dp).weight(1f)) {
                            Text(stringResource(AndroidWhatsNew.titleOf(card)),
                                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                            Text(stringResource(AndroidWhatsNew.bodyOf(card)),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(top = 2.dp))
                            // Actions are matched as exact strings; a card whose action matches
                            // none of the three gets only the Guide button.
                            if (card.action == "device_layout") {
                                // Once the layout is applied, the button is disabled and its label
                                // changes to the done text.
                                val applied = AppPrefs.roleLayoutApplied
                                TextButton(onClick = {
                                    Analytics.whatsNewCardOpened(card.id); AppPrefs.applyRoleLayout()
                                }, enabled = !applied) {
                                    Text(stringResource(if (applied) R.string.settings_device_layout_done
                                        else R.string.settings_device_layout))
                                }
                            }
                            // Only sets the flag; the dialog itself is composed at the end of this
                            // function.
                            if (card.action == "desktop_link") {
                                TextButton(onClick = {
                                    Analytics.whatsNewCardOpened(card.id); desktopLink = true
                                }, content = `ComposableSingletons$WhatsNewDialogKt`.desktopRowLabel)
                            }
                            // An across_papers card gets no button when the caller passes no
                            // callback.
                            if (card.action == "across_papers" && onAcrossPapers != null) {
                                TextButton(
                                    onClick = { Analytics.whatsNewCardOpened(card.id); onAcrossPapers() },
                                    content = `ComposableSingletons$WhatsNewDialogKt`.xsearchTitleLabel,
                                )
                            }
                            // Every card gets this button, and it logs two events: the card
                            // opening and the Guide opening by slug. The URL is built from the
                            // slug, the optional anchor, the language and two fixed strings.
                            TextButton(onClick = {
                                Analytics.whatsNewCardOpened(card.id)
                                Analytics.guideOpened(card.slug)
                                uriHandler.openUri(Guide.url(card.slug, card.anchor, _lang, "zotero", "android"))
                            }, content = `ComposableSingletons$WhatsNewDialogKt`.helpMoreLabel)
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Close runs the same callback as dismissing the dialog outside its bounds.
                    TextButton(onClick = onClose, content = `ComposableSingletons$WhatsNewDialogKt`.commonCloseLabel)
                }
            }
        }
    }
    // This dialog sits beside the What's New dialog, not inside it, so What's New stays open under
    // it; dismissing it clears the flag.
    if (desktopLink) {
        DesktopLinkDialog(
            DesktopLink.Placement.WHATSNEW,
            onDismiss = { desktopLink = false },
        )
    }
}
