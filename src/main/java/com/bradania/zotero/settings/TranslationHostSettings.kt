/*
 * Renders the translation-host section of the settings list from the client's `paired` and
 * `discovered` flows and the remembered UI state. If a host is paired, it shows that host with a
 * forget action. If a discovered host has been picked, it asks for a six-digit code and calls
 * `client.pair`. Otherwise it offers QR scanning, which pairs through `pairWith`, and lists the
 * discovered hosts. The remembered `busy`, `error` and `scanError` states are shared by both
 * pairing paths, and the upload-consent switch follows in every case.
 */
package com.bradania.zotero.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.translation.PairingOffer
import com.bradania.zotero.translation.PairingQRScan
import com.bradania.zotero.translation.TranslationHostClient
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The translation-host pairing control on the settings list: the paired host with a forget
 * action, the code prompt for a chosen host, or QR scanning plus the nearby hosts found by
 * discovery. Discovery is started while this screen is showing and no host is paired.
 */
@Composable
fun TranslationHostSettings() {
    // One shared client serves every recomposition, so pairing and discovery state outlive this
    // composable.
    val client = TranslationHostClient.instance
    // Collecting both flows as state makes the screen recompose whenever pairing or discovery
    // results change.
    val paired by client.paired.collectAsState()
    val discovered by client.discovered.collectAsState()
    // Host picked from the discovered list; while non-null and nothing is paired, the code prompt
    // replaces the scan and list view.
    val pairing = remember { mutableStateOf<TranslationHostClient.DiscoveredHost?>(null) }
    // Holds at most six digits, because input is filtered in `onValueChange`.
    val code = remember { mutableStateOf("") }
    // True while a pair call is running; it disables the pair and scan buttons and swaps their
    // labels for a spinner.
    val busy = remember { mutableStateOf(false) }
    // String resource id of the last pairing failure, or null when there is nothing to show.
    val error = remember { mutableStateOf<Int?>(null) }
    // Kept apart from `error` so scan results show in muted text rather than the error colour.
    val scanError = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on `paired`, so each change disposes the old effect, which calls `stopBrowsing`, and
    // then runs anew. Browsing resumes only when the value is null, for example after `forget()`.
    // Leaving the screen also stops browsing.
    DisposableEffect(paired) {
        if (paired == null) client.startBrowsing()
        onDispose { client.stopBrowsing() }
    }

    // The title shows in all three states.
    Text(
        stringResource(R.string.reader_translation_host_title),
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
    )
    // Local copies let the `if` chain smart-cast values that are read through delegated
    // properties.
    val p = paired
    val pending = pairing.value
    // Branch order matters: a paired host takes precedence over a pending pick.
    if (p != null) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.reader_translation_host_paired, p.serviceName), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { client.forget() }, content = `ComposableSingletons$TranslationHostSettingsKt`.readerTranslationHostForgetLabel)
        }
    } else if (pending != null) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                stringResource(R.string.reader_translation_host_code_prompt, pending.serviceName),
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
                modifier = Modifier.padding(vertical = 4.dp),
                textStyle = MaterialTheme.typography.titleLarge.copy(fontFamily = FontFamily.Monospace),
            )
            // Only failures from the code path show here, under the field.
            error.value?.let {
                Text(stringResource(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = {
                        busy.value = true
                        error.value = null
                        scope.launch {
                            // The outcome is recorded and applied after `finally` has cleared
                            // `busy`.
                            var failure: Int? = null
                            try {
                                client.pair(pending, code.value)
                            } catch (e: TranslationHostClient.WindowClosed) {
                                failure = R.string.reader_translation_host_error_window
                            } catch (e: Exception) {
                                failure = R.string.reader_translation_host_error_network
                            } finally {
                                busy.value = false
                            }
                            // The code is cleared either way. Success also clears the pending
                            // host, which leaves the code prompt; failure keeps the prompt open
                            // with the error.
                            if (failure == null) {
                                pairing.value = null
                                code.value = ""
                            } else {
                                error.value = failure
                                code.value = ""
                            }
                        }
                    },
                    enabled = code.value.length == 6 && !busy.value,
                ) {
                    // A spinner replaces the label while busy.
                    if (busy.value) CircularProgressIndicator(modifier = Modifier.padding(2.dp))
                    else Text(stringResource(R.string.reader_translation_host_pair))
                }
                // Cancel resets all three pieces of prompt state, so a later pick starts clean.
                TextButton(onClick = {
                    pairing.value = null
                    code.value = ""
                    error.value = null
                }, content = `ComposableSingletons$TranslationHostSettingsKt`.readerTranslationHostCancelLabel)
            }
        }
    } else {
        Text(
            stringResource(R.string.reader_translation_host_detail),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Scan the host's pairing QR and pair with the offer it carries.
        Button(
            modifier = Modifier.padding(vertical = 4.dp),
            onClick = {
                scanError.value = null
                PairingQRScan.start(context) { outcome ->
                    when (outcome) {
                        is PairingQRScan.Outcome.Found -> pairWith(scope, busy, error, scanError, client, outcome.offer)
                        // The scan found a code that carries no usable offer.
                        PairingQRScan.Outcome.NotOurs -> scanError.value = R.string.reader_translation_host_scan_foreign
                        // Scanning could not run on this device or context.
                        PairingQRScan.Outcome.Unavailable -> scanError.value = R.string.reader_translation_host_scan_unavailable
                        // Nothing is shown here because `scanError` was already cleared when the
                        // button was pressed.
                        PairingQRScan.Outcome.Cancelled -> {}
                    }
                }
            },
            enabled = !busy.value,
        ) {
            if (busy.value) CircularProgressIndicator(modifier = Modifier.padding(2.dp))
            else Text(stringResource(R.string.reader_translation_host_scan))
        }
        // Scan messages are shown as muted hints, not as errors.
        scanError.value?.let {
            Text(stringResource(it), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Shows failures from `pairWith` after a scan. Picking a host from the list clears it.
        error.value?.let {
            Text(stringResource(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Text(
            stringResource(R.string.reader_translation_host_scan_alternative),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        if (discovered.isEmpty()) {
            // Remembered inside the empty branch, so it is discarded once hosts appear. If the
            // list empties again, a fresh eight-second wait starts.
            val timedOut = remember { mutableStateOf(false) }
            // Keyed on `Unit`, so it runs once each time the empty branch enters composition.
            // After 8000 ms the "searching" text becomes "none found".
            LaunchedEffect(Unit) {
                delay(8_000)
                timedOut.value = true
            }
            Text(
                stringResource(if (timedOut.value) R.string.reader_translation_host_none else R.string.reader_translation_host_searching),
                modifier = Modifier.padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Tapping a host makes it the pending pick and moves to the code prompt.
        for (host in discovered) {
            TextButton(
                onClick = {
                    pairing.value = host
                    error.value = null
                },
            ) { Text(host.serviceName) }
        }
    }
    // The consent setting follows whichever pairing state is shown.
    TranslationShareConsentSetting()
}

/** Pair with a scanned offer off the main thread. */
private fun pairWith(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<Int?>,
    scanError: MutableState<Int?>,
    client: TranslationHostClient,
    offer: PairingOffer,
) {
    // State is set before launching so the buttons disable at once. Both message states are
    // cleared so stale text does not sit beside the new attempt.
    busy.value = true
    error.value = null
    scanError.value = null
    scope.launch {
        try {
            withContext(Dispatchers.IO, pairWith(client, offer))
        } catch (e: TranslationHostClient.WindowClosed) {
            error.value = R.string.reader_translation_host_error_window
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = R.string.reader_translation_host_error_network
        } finally {
            busy.value = false
        }
    }
}

// The translation-share upload consent switch and its footer, shown only when an account
// is signed in.
@Composable
private fun TranslationShareConsentSetting() {
    // This is read on each recomposition; with no active account, nothing renders.
    if (AccountStore.activeId == null) {
        return
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.translation_share_toggle), style = MaterialTheme.typography.bodyMedium)
        Switch(
            checked = AppPrefs.translationShareUploadConsent == true,
            onCheckedChange = { AppPrefs.updateTranslationShareUploadConsent(it) },
        )
    }
    Text(
        stringResource(R.string.translation_share_footer),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
