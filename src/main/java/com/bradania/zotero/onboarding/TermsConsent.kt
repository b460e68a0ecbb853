/*
 * Shows a terms acknowledgement dialog that blocks the app until the user ticks a checkbox and
 * presses continue. TermsConsentDialog holds the checked state and passes it down to
 * TermsConsentRow, which writes changes back through onCheckedChange. The row turns one localized
 * string into an annotated text whose linked runs open URLs. The continue button is enabled, and
 * onAccept is called, only while that state is true.
 */
package com.bradania.zotero.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.bradania.zotero.R
import com.bradania.zotero.ui.appLocale

/**
 * Legal-acknowledgement line: a checkbox + rich text whose linked runs
 * open as URLs. The text is one string resource, split into plain and
 * linked runs by [legalAckRuns] for the app locale.
 */
@Composable
fun TermsConsentRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The raw template string and the locale are keys for the remember below, so a language change
    // rebuilds the runs.
    val template = stringResource(R.string.legal_consent_checkbox)
    val locale = appLocale()
    // A new style object is created on every recomposition, and it is also a remember key.
    val linkStyles = TextLinkStyles(
        style = SpanStyle(
            color = MaterialTheme.colorScheme.primary,
            textDecoration = TextDecoration.Underline,
        ),
    )
    val text = remember(template, locale, linkStyles) {
        buildAnnotatedString {
            for (run in legalAckRuns(template, locale)) {
                // Copying the URL to a local val lets the null check below smart-cast it to a
                // non-null String.
                val url = run.url
                if (url == null) {
                    append(run.text)
                } else {
                    // A LinkAnnotation.Url with no listener is opened by Compose through the
                    // platform URI handler when tapped.
                    withLink(LinkAnnotation.Url(url, linkStyles)) { append(run.text) }
                }
            }
        }
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = modifier,
    ) {
        // The row keeps no state of its own, so the box shows whatever checked value the caller
        // passes in.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(start = 4.dp),
        )
    }
}

/**
 * Non-dismissable modal: only [TermsConsentRow]'s checkbox + [onAccept]
 * lets the user proceed, and there is no dismiss/cancel/back-press path
 * that would skip the acknowledgement. The checkbox starts unchecked.
 */
@Composable
fun TermsConsentDialog(onAccept: () -> Unit) {
    // rememberSaveable keeps a ticked box ticked across rotation and activity recreation.
    var accepted by rememberSaveable { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = {}, // intentionally blocked - see KDoc above
        title = { Text(stringResource(R.string.legal_consent_title)) },
        text = {
            Column {
                Text(
                    stringResource(R.string.legal_consent_body),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The Row has no click handler, so tapping a link opens its URL without toggling
                // the checkbox.
                TermsConsentRow(
                    checked = accepted,
                    onCheckedChange = { accepted = it },
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { if (accepted) onAccept() },
                enabled = accepted,
            ) { Text(stringResource(R.string.legal_consent_continue)) }
        },
        // No dismissButton - see KDoc
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    )
}
