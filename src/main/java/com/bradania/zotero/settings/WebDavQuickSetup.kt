package com.bradania.zotero.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bradania.zotero.R
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

/**
 * Inline WebDAV setup, opened when a paper or library action needs WebDAV. The dialog takes
 * the server details, verifies them, switches to the store and then runs the caller's callback,
 * or, for [run], resumes the waiting caller.
 */
class WebDavQuickSetup internal constructor() {
    enum class Reason { PAPER, LIBRARY }

    /** A pending request: which library, and why the caller needs WebDAV. */
    class Request(val userId: String, val reason: Reason)

    /**
     * Compose state, so setting or clearing it shows or removes the dialog.
     */
    internal var request by mutableStateOf<Request?>(null)
        private set

    /** Called once the configured store is verified and switched to. */
    private var onReady: (() -> Unit)? = null

    private var waiting: CompletableDeferred<Boolean>? = null

    /** Shows the dialog and suspends until it ends: true once the store is verified and in use. */
    suspend fun run(userId: String, reason: Reason = Reason.PAPER): Boolean {
        // A new run supersedes any pending one, which then resumes with false.
        waiting?.complete(false)
        onReady = null
        val gate = CompletableDeferred<Boolean>()
        waiting = gate
        request = Request(userId, reason)
        return try { gate.await() } finally {
            // Only the latest run clears shared state, so a superseded run cannot wipe the newer
            // request.
            if (waiting === gate) {
                waiting = null
                request = null
            }
        }
    }

    fun open(userId: String, reason: Reason, onReady: () -> Unit) {
        // A request still on screen is replaced by the new one.
        finish(ready = false)
        // The callback is stored before the request appears, so the dialog never shows without
        // one.
        this.onReady = onReady
        request = Request(userId, reason)
    }

    /** Starts unless an earlier request is still waiting. */
    fun openIfIdle(userId: String, reason: Reason, onReady: () -> Unit) {
        if (request == null) open(userId, reason, onReady)
    }

    /**
     * Clears the request and callback before invoking it, so a callback that calls open() again
     * keeps its new callback. A second finish is a no-op, because the callback is already null.
     * A waiting [run] resumes with [ready].
     */
    internal fun finish(ready: Boolean) {
        request = null
        val callback = onReady
        onReady = null
        val gate = waiting
        waiting = null
        gate?.complete(ready)
        if (ready) callback?.invoke()
    }
}

/** Shows nothing while no request is open. */
@Composable
fun rememberWebDavQuickSetup(): WebDavQuickSetup {
    val setup = remember { WebDavQuickSetup() }
    val request = setup.request
    if (request != null) {
        WebDavQuickSetupDialog(
            userId = request.userId,
            reason = request.reason,
            onReady = { setup.finish(ready = true) },
            onDismiss = { setup.finish(ready = false) },
        )
    }
    // Drop an open request when leaving the composition so its callback never fires later.
    DisposableEffect(setup) { onDispose { setup.finish(ready = false) } }
    return setup
}

@Composable
private fun WebDavQuickSetupDialog(
    userId: String,
    reason: WebDavQuickSetup.Reason,
    onReady: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Account backend for the library the request is about.
    val form = remember(userId) {
        WebDavSettingsForm(WebDavSettingsForm.Accounts(context.applicationContext, userId))
    }
    // This scope is cancelled when the dialog leaves the composition, so a suspended check there
    // never reaches afterCheck.
    val scope = rememberCoroutineScope()
    val (titleRes, bodyRes, verifyRes) = when (reason) {
        WebDavQuickSetup.Reason.PAPER -> Triple(
            R.string.webdav_set_up,
            R.string.webdav_set_up_intro,
            R.string.webdav_verify_and_open,
        )
        WebDavQuickSetup.Reason.LIBRARY -> Triple(
            R.string.webdav_setup_library_title,
            R.string.webdav_setup_library_body,
            R.string.webdav_verify,
        )
    }
    // Shared by the verify and folder-creation paths; onReady runs only when useIfVerified returns
    // true.
    fun afterCheck() {
        if (form.useIfVerified()) onReady()
    }
    // Back and outside taps are ignored while verifying, matching the disabled Cancel button, so a
    // check in flight cannot lose its request.
    AlertDialog(
        onDismissRequest = { if (!form.verifying) onDismiss() },
        title = { Text(stringResource(titleRes)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    text = stringResource(bodyRes),
                    style = MaterialTheme.typography.bodyMedium,
                )
                WebDavServerFields(form)
                val failed = form.check as? WebDavSettingsForm.Check.Failed
                // Verifying takes precedence, so an earlier failure is hidden while a new check
                // runs.
                when {
                    form.verifying -> Text(
                        text = stringResource(R.string.webdav_verifying),
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    failed != null -> Text(
                        text = failed.sentence.text(context),
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                Text(
                    text = stringResource(R.string.webdav_privacy),
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = form.canVerify,
                onClick = { scope.launch { form.verify(); afterCheck() } },
            ) { Text(stringResource(verifyRes)) }
        },
        dismissButton = {
            TextButton(
                enabled = !form.verifying,
                onClick = onDismiss,
                content = `ComposableSingletons$WebDavQuickSetupKt`.cancelLabel,
            )
        },
    )
    // Creating the folder ends in the same check-and-ready step as verifying.
    WebDavCreateFolderPrompt(form) { scope.launch { form.createFolder(); afterCheck() } }
}
