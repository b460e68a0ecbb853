/*
 * Builds two settings sections in Compose: a WebDAV file-sync section driven by a
 * WebDavSettingsForm, and a linked-files section that keeps its own state. The WebDAV section
 * remembers one form per userId and draws everything from it: mode, url parts, credentials, check
 * state and verification time. It sends every edit, verify, remove, create-folder and decline
 * action back to the form. Verification and folder creation run as coroutines on the section's own
 * scope, and a DisposableEffect saves the form. The linked-files section stores the picked folder
 * through LinkedFiles and LinkedFolderSaf, and reads the folder's display name and grant status on
 * the IO dispatcher each time the base changes.
 */
package com.bradania.zotero.settings

import android.net.Uri
import android.text.format.DateFormat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.filesync.FileSyncMode
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.filesync.LinkedFolderSaf
import com.bradania.zotero.webdav.ServerUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stored composable lambdas with a RowScope receiver, which fits the content slot of a TextButton.
 * Each top-level val is a single instance, so passing one does not create a new lambda on
 * recomposition.
 */
internal val webDavClearLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.webdav_clear))
}

internal val webDavVerifyLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.webdav_verify))
}

/**
 * Without a RowScope receiver these fit the label or placeholder slot of a text field rather than
 * button content.
 */
internal val webDavUrlLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.webdav_url))
}

internal val webDavUsernameLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.webdav_username))
}

internal val webDavPasswordLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.webdav_password))
}

internal val webDavPasswordSavedLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.webdav_password_saved))
}

internal val webDavCreateDirActionLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.webdav_create_dir_action))
}

internal val settingsCancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.settings_cancel))
}

internal val linkedBaseClearLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.linked_base_clear))
}

internal val linkedBaseChooseLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.linked_base_choose))
}

/** The WebDAV file-sync section: the sync mode choice, the server fields and their verification. */
@Composable
fun WebDavSettingsSection(userId: String) {
    val context = LocalContext.current
    // Keyed on userId, so switching accounts builds a new form for that user. The form receives
    // the application context, not the activity's.
    val form = remember(userId) {
        WebDavSettingsForm(WebDavSettingsForm.Accounts(context.applicationContext, userId))
    }
    // Coroutines launched from this scope are cancelled when the section leaves composition, so a
    // verify or folder creation still running stops with the screen.
    val scope = rememberCoroutineScope()
    // Runs when the form is replaced on a userId change or when the section leaves composition, so
    // each form is saved once, if it changed.
    DisposableEffect(form) { WebDavSettingsFormDispose(form) }

    Text(stringResource(R.string.webdav_section), style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(top = 4.dp))

    // The mode choice is always shown. Selecting an option hands it to form.chooseMode instead of
    // assigning form.mode directly.
    ChoiceRow(
        title = stringResource(R.string.webdav_mode),
        footer = stringResource(R.string.webdav_mode_footer),
        options = listOf(
            FileSyncMode.ZOTERO to stringResource(R.string.webdav_mode_zotero),
            FileSyncMode.WEBDAV to stringResource(R.string.webdav_mode_webdav)
        ),
        selected = form.mode,
        onSelect = { form.chooseMode(it) }
    )

    // This is an early return from a composable. While showsServer is false, the server fields,
    // status row, privacy note and create-folder prompt are not composed at all.
    if (!form.showsServer) return

    WebDavServerFields(form)

    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            VerifyStatus(form)
        }
        // Delete is offered only when the form's stored settings report a server. Verify is always
        // shown, but form.canVerify decides whether it is enabled.
        if (form.state.settings.hasServer) {
            TextButton(onClick = { form.remove() }) { Icon(Icons.Filled.Delete, null) }
        }
        // verify suspends, so it is launched on the scope. Its progress and outcome reach the
        // screen only through form.verifying, form.check and form.verifiedAt, which VerifyStatus
        // and WebDavCreateFolderPrompt read.
        TextButton(onClick = { scope.launch { verifyWebDavForm(form) } },
            enabled = form.canVerify) { Icon(Icons.Filled.CheckCircle, null) }

    }
    Text(stringResource(R.string.webdav_privacy), style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 6.dp))

    // The prompt composes nothing unless the last check asked to create the folder. Confirming
    // launches createFolder on the same scope as verify.
    WebDavCreateFolderPrompt(form) { scope.launch { createWebDavFolder(form) } }
}

/** The server-url row, the inline problems it causes, and the two credential fields. */
@Composable
fun WebDavServerFields(form: WebDavSettingsForm) {
    // <scheme>://<server>/zotero/, with the scheme picked from a menu.
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The text field holds only the host part. The scheme comes from SchemeMenu, and the "://"
        // and "/zotero/" around the field are fixed text.
        SchemeMenu(form)
        Text("://", style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(value = form.url, onValueChange = { form.url = it },
            modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
            label = { Text("server") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        Text("/zotero/", style = MaterialTheme.typography.bodyMedium)
    }
    Text(stringResource(R.string.webdav_url_hint), style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 4.dp))
    // refusal is a string resource id or null. A non-null id adds one error line under the url
    // row.
    form.refusal?.let { Problem(stringResource(it)) }
    // The cleartext warning is a separate line, so it can appear together with a refusal.
    if (form.warnsCleartext) Problem(stringResource(R.string.webdav_http_warning))

    OutlinedTextField(value = form.username, onValueChange = { form.username = it },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        label = { Text("username") }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
    // A text field shows its placeholder only while the field is empty. The
    // webdav_password_unchanged hint therefore appears only when the state reports a stored
    // password and nothing has been typed.
    OutlinedTextField(value = form.password, onValueChange = { form.password = it },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        label = { Text("password") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        placeholder = if (form.state.hasPassword) {
            { Text(stringResource(R.string.webdav_password_unchanged)) }
        } else {
            null
        })
    if (form.passwordMissing) Problem(stringResource(R.string.webdav_password_missing))
}

/** Asks whether to create the server folder when the check found it missing. */
@Composable
fun WebDavCreateFolderPrompt(form: WebDavSettingsForm, onCreate: () -> Unit) {
    // The as? cast with ?: return leaves the dialog out for every other check state. ask.folder is
    // formatted into the question, and both dismissing the dialog and pressing No call
    // declineCreate.
    val ask = form.check as? WebDavSettingsForm.Check.AskCreate ?: return
    AlertDialog(
        onDismissRequest = { form.declineCreate() },
        text = { Text(stringResource(R.string.webdav_create_dir, ask.folder)) },
        confirmButton = { TextButton(onClick = onCreate) { Text("Yes") } },
        dismissButton = { TextButton(onClick = { form.declineCreate() }) { Text("No") } }
    )
}

/** Shows the progress or the result of the last server check, or when it last passed. */
@Composable
private fun VerifyStatus(form: WebDavSettingsForm) {
    val context = LocalContext.current
    val failed = form.check as? WebDavSettingsForm.Check.Failed
    val verifiedAt = form.verifiedAt
    // Branches are tried in order. A running check hides an earlier failure, and a failure hides
    // the last success time. With none of these and no stored server, nothing is shown.
    when {
        form.verifying -> Text(stringResource(R.string.webdav_verifying),
            style = MaterialTheme.typography.bodySmall)
        failed != null -> Text(failed.sentence.text(context), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error)
        // The same instant is formatted twice, with the device's locale date format and then its
        // time format, and the two are joined by a single space.
        verifiedAt != null -> Text(
            stringResource(R.string.webdav_verified_at,
                "${DateFormat.getDateFormat(context).format(verifiedAt)} " +
                    "${DateFormat.getTimeFormat(context).format(verifiedAt)}"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        form.state.settings.hasServer -> Text(stringResource(R.string.webdav_not_verified),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun SchemeMenu(form: WebDavSettingsForm) {
    // The open flag is local to this menu. Picking an entry writes form.scheme and closes the menu
    // in the same click.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text("${form.scheme.wire} ▾") }
        DropdownMenu(open, { open = false }) {
            // Every ServerUrl.Scheme entry is offered, each labelled by its wire text, which is
            // also what the closed button shows.
            ServerUrl.Scheme.entries.forEach { scheme ->
                DropdownMenuItem(text = { Text(scheme.wire) }, onClick = {
                    form.scheme = scheme
                    open = false
                })
            }
        }
    }
}

/** A problem line under a field, error-coloured. */
@Composable
private fun Problem(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 4.dp))
}

/** The linked-files section: shows, picks and clears the base folder for linked files. */
@Composable
fun LinkedFilesSettingsSection(userId: String) {
    val context = LocalContext.current
    // The stored base, its display name and whether access to it is still granted; the last two are
    // read off the main thread.
    val base = remember(userId) { mutableStateOf(LinkedFiles.base(context, userId)) }
    // name starts as null and granted as true. Until the background read finishes, a new base
    // therefore shows its uri's last path segment and no permission error.
    val name = remember(userId) { mutableStateOf<String?>(null) }
    val granted = remember(userId) { mutableStateOf(true) }
    // Re-runs each time base changes, including after picking or clearing. When the key changes,
    // Compose cancels a run that is still waiting on IO. A null base resets both values without
    // touching storage.
    LaunchedEffect(base.value) {
        val current = base.value
        if (current == null) {
            name.value = null
            granted.value = true
        } else {
            // readLinkedFolderInfo yields a pair: the first value becomes the display name
            // (nullable) and the second becomes the grant flag.
            val info = withContext(Dispatchers.IO) { readLinkedFolderInfo(context, current) }
            name.value = info.first
            granted.value = info.second
        }
    }

    // The system folder picker; a chosen tree is adopted for later access and shown at once.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()) { treeUri ->
        if (treeUri != null) {
            // Reached only with a non-null tree, so cancelling the picker leaves the base
            // unchanged. Setting base.value afterwards re-keys the LaunchedEffect above, which
            // fetches the new folder's name and grant.
            LinkedFolderSaf.adopt(context, userId, treeUri)
            base.value = treeUri.toString()
        }
    }

    Text(stringResource(R.string.linked_section), style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(top = 18.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.linked_base), style = MaterialTheme.typography.bodyLarge)
            // Text precedence: no base shows the none string, and a lost grant shows the
            // permission error (also error-coloured). Otherwise the name read on IO is shown,
            // falling back to the uri's last path segment and then to an empty string. The last
            // branch runs only with a non-null base.
            Text(
                when {
                    base.value == null -> stringResource(R.string.linked_base_none)
                    !granted.value -> stringResource(R.string.linked_error_permission)
                    else -> name.value ?: Uri.parse(base.value!!).lastPathSegment ?: ""
                },
                style = MaterialTheme.typography.bodySmall,
                color = if (base.value != null && !granted.value) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
        }
        if (base.value != null) {
            // Clears both the stored base and the state. The effect then resets name to null and
            // granted to true.
            TextButton(onClick = {
                LinkedFiles.clearBase(context, userId)
                base.value = null
            }) { Text(stringResource(R.string.linked_base_clear)) }
        }
        // Passing null gives the picker no starting folder, so the system chooses where it opens.
        TextButton(onClick = { picker.launch(null) }) { Text("…") }
    }
    Text(stringResource(R.string.linked_footer), style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 6.dp))
    Text(stringResource(R.string.linked_footer_android), style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 4.dp))
}

/**
 * Returned from the DisposableEffect block in place of onDispose. Compose calls dispose once for
 * each form, either when userId replaces the form or when the section leaves composition.
 */
private class WebDavSettingsFormDispose(
    private val form: WebDavSettingsForm,
) : DisposableEffectResult {
    override fun dispose() {
        form.saveIfChanged()
    }
}

/**
 * Suspend wrappers that each simply await the form call, so the click lambdas above only need to
 * launch them.
 */
private suspend fun createWebDavFolder(form: WebDavSettingsForm) {
    form.createFolder()
}

private suspend fun verifyWebDavForm(form: WebDavSettingsForm) {
    form.verify()
}
