/*
 * Shows the note and the consent dialog for AI work that runs on the user's own key. OwnKeyRunNote
 * reads OwnKey.live while composing and draws a key icon beside a "runs with" line and an optional
 * token estimate. OwnKeyApprovalDialog shows the provider name and token count from a
 * ReadingTranslationSession.OwnKeyApproval and returns the user's choice through two callbacks.
 * Both format counts through tokensText with the appLocale locale. The note passes its estimates
 * through OwnKeyEstimate.rounded first, while the dialog formats approval.tokens as given.
 */
package com.bradania.zotero.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R
import com.bradania.zotero.translation.ReadingTranslationSession
import com.bradania.zotero.ui.appLocale

import java.text.NumberFormat
import java.util.Locale

/**
 * "Runs with … · ≈ N tokens …" note. Renders nothing unless an own key is live with a ready
 * endpoint.
 */
@Composable
fun OwnKeyRunNote(
    modifier: Modifier = Modifier,
    tokens: Int? = null,
    perPaper: Int? = null,
) {
    // The elvis return exits before anything is emitted when live is null or readyEndpoint()
    // yields null, so callers can place the note without checking for a key first.
    val endpoint = OwnKey.live?.readyEndpoint() ?: return
    val locale = appLocale()
    // Top alignment keeps the icon beside the first footnote when the column holds two lines.
    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        Icon(
            imageVector = Icons.Outlined.Key,
            contentDescription = null,
            modifier = Modifier
                .padding(top = 2.dp)
                .size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Column(
            modifier = Modifier.padding(start = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The first line always appears once a ready endpoint exists, naming it by
            // displayName.
            OwnKeyFootnote(stringResource(R.string.ai_own_key_runs_with, endpoint.displayName))
            // tokens takes priority over perPaper. With tokens=1234 and perPaper=300 only the
            // total line shows, and with both null only the runs-with line remains.
            when {
                tokens != null -> OwnKeyFootnote(
                    stringResource(
                        R.string.ai_own_key_estimate_total,
                        tokensText(OwnKeyEstimate.rounded(tokens), locale),
                    ),
                )
                perPaper != null -> OwnKeyFootnote(
                    stringResource(
                        R.string.ai_own_key_estimate_per_paper,
                        tokensText(OwnKeyEstimate.rounded(perPaper), locale),
                    ),
                )
            }
        }
    }
}

/**
 * Gives every note line the same small, muted style.
 */
@Composable
private fun OwnKeyFootnote(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Asks before an automatic action spends tokens on the user's own key. Cannot be dismissed by
 * tapping outside; the user has to pick one of the buttons.
 */
@Composable
fun OwnKeyApprovalDialog(
    approval: ReadingTranslationSession.OwnKeyApproval,
    onAllow: () -> Unit,
    onDecline: () -> Unit,
) {
    // An empty onDismissRequest ignores both the back button and outside taps, so only onAllow
    // or onDecline closes the dialog.
    AlertDialog(
        onDismissRequest = {},
        icon = {
            Icon(
                imageVector = Icons.Outlined.Key,
                contentDescription = null,
            )
        },
        title = {
            Text(stringResource(R.string.ai_own_key_approve_title, approval.providerName))
        },
        text = {
            Text(
                stringResource(
                    R.string.ai_own_key_approve_message,
                    tokensText(approval.tokens, appLocale()),
                ),
            )
        },
        confirmButton = {
            TextButton(onClick = onAllow) { translateLabel() }
        },
        dismissButton = {
            TextButton(onClick = onDecline) { notNowLabel() }
        },
    )
}

/** The approval dialog's confirm label. */
@Composable
private fun translateLabel() = Text(stringResource(R.string.ai_own_key_approve_translate))

/** The approval dialog's decline label. */
@Composable
private fun notNowLabel() = Text(stringResource(R.string.ai_own_key_approve_not_now))

/**
 * Groups digits by locale, so 12345 becomes "12,345" for Locale.US and "12.345" for
 * Locale.GERMANY.
 */
fun tokensText(tokens: Int, locale: Locale): String =
    NumberFormat.getIntegerInstance(locale).format(tokens)
