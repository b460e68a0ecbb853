/*
 * Compose screens for signing in by email with a one-time code and for managing the resulting
 * account in Settings. rememberEmailSignIn ties a local open flag to the shared EmailSignIn.stage.
 * Its callback begins the flow and raises the flag, and the dialog shows only while the flag is
 * set and a stage exists. The dialog moves from the EMAIL stage to the CODE stage, launches send,
 * confirm and resend in its own coroutine scope, and disables input while EmailSignIn.busy is
 * true. EmailCarryRow and EmailAccountSettings reuse the same hook, problem text and spinner for
 * the Settings rows.
 */
package com.bradania.zotero.billing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.bradania.zotero.R
import com.bradania.zotero.edition.editionStringResource
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.settings.ActionRow
import com.bradania.zotero.zotero.AccountStore

import kotlinx.coroutines.launch

/**
 * Whether a Zotero account is signed in on this device: there is an active account and it
 * has tokens.
 */
@Composable
internal fun zoteroSignedIn(): Boolean {
    // Both observed values key the remember, so a sign-in or sign-out recomputes the answer;
    // `accounts` only serves as a key, its value is unused.
    val activeId = AccountStore.activeId
    val accounts = AccountStore.accounts
    return remember(activeId, accounts) {
        // tokens(it)?.let { true } turns a non-null token into true. A null activeId or null
        // tokens leave null, and null == true is false, so either missing piece reads as signed
        // out.
        AccountStore.activeId?.let { AccountStore.tokens(it)?.let { true } } == true
    }
}

/**
 * The email sign-in entry: a callback that begins email sign-in for [origin] and opens the
 * dialog, which shows while a sign-in stage is active. One dialog per composition.
 */
@Composable
fun rememberEmailSignIn(origin: Analytics.EmailSignInOrigin): () -> Unit {
    // This flag belongs to this call site alone. Other call sites keep their own flags while
    // observing the same shared stage.
    val open = remember { mutableStateOf(false) }
    val stage = EmailSignIn.stage
    // Both conditions are needed. Without the local flag, every screen using this hook would show
    // a dialog whenever any one of them began a flow, because EmailSignIn.stage is shared.
    if (open.value && stage != null) {
        EmailSignInDialog(stage = stage)
    }
    // Clearing the flag when the stage goes null also stops a flow begun later from another call
    // site from reopening this dialog.
    LaunchedEffect(stage) {
        // A flow ended elsewhere closes the dialog here too.
        if (stage == null) open.value = false
    }
    // Keyed on Unit, so onDispose runs only when this call leaves composition. It only lowers the
    // flag and leaves EmailSignIn.stage as it is.
    DisposableEffect(Unit) {
        onDispose { open.value = false } // leaving the page closes the dialog
    }
    // Remembered per origin, so callers get a stable lambda they can key their own remember on, as
    // EmailSignInLink does.
    return remember(origin) { { EmailSignIn.begin(origin); open.value = true } }
}

/**
 * A text button that opens email sign-in.
 */
@Composable
fun EmailSignInLink(
    origin: Analytics.EmailSignInOrigin,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    label: String = editionStringResource(R.string.email_sign_in_link),
    // Runs on the tap, before the dialog opens.
    onOpen: () -> Unit = {},
) {
    val open = rememberEmailSignIn(origin)
    // A caller that passes a new onOpen lambda on each recomposition rebuilds this handler each
    // time. Only its identity changes, not its behaviour.
    val onClick = remember(open, onOpen) {
        {
            onOpen()
            open()
        }
    }
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(label) }
}

/**
 * The email sign-in dialog, one stage at a time: the address, then the emailed code.
 * Back cancels the flow unless a request is in flight; a tap outside does not dismiss it.
 */
@Composable
private fun EmailSignInDialog(stage: EmailSignIn.Stage) {
    // This scope is cancelled when the dialog leaves composition. Any send, confirm or resend
    // still running is cancelled along with it.
    val scope = rememberCoroutineScope()
    val busy = EmailSignIn.busy
    // Drafts of the address and the code being typed.
    val emailDraft = remember { mutableStateOf(EmailSignIn.email) }
    val codeDraft = remember { mutableStateOf("") }
    val fieldFocus = remember { FocusRequester() }
    // The code stage starts from an empty code; either stage focuses its field.
    LaunchedEffect(stage) {
        // For example, going back to EMAIL and sending again lands here with a new CODE stage and
        // clears the earlier code.
        if (stage == EmailSignIn.Stage.CODE) codeDraft.value = ""
        // requestFocus throws when no focus target is attached to the requester yet, which can
        // happen while the dialog window is still being set up. The failure is swallowed, and the
        // field simply starts unfocused.
        runCatching { fieldFocus.requestFocus() }
    }

    // The lambda reads emailDraft at call time, so only busy and scope key it. The busy check
    // repeats the button's enabled test for the keyboard Send path. sendEmailCode receives the
    // state holder, not its text.
    val send: () -> Unit = remember(busy, scope) {
        {
            if (!busy && emailDraft.value.isNotBlank()) scope.launch { sendEmailCode(emailDraft) }
        }
    }

    // Only the length is checked here. The content has already gone through EmailSignIn.codeDigits
    // in the field's onValueChange.
    val confirm: () -> Unit = remember(busy, scope) {
        {
            // Only a full six-digit code is sent.
            if (!busy && codeDraft.value.length == 6) scope.launch { confirmEmailCode(codeDraft) }
        }
    }

    // Since dismissOnClickOutside is false, only Back reaches onDismissRequest. While busy, Back
    // does nothing and the dialog stays until the request finishes.
    AlertDialog(
        onDismissRequest = { if (!busy) EmailSignIn.cancel() },
        title = { Text(stringResource(if (stage == EmailSignIn.Stage.EMAIL) R.string.email_sign_in_email_title else R.string.email_sign_in_code_title)) },
        text = {
            Column(
                // Scrolls when large text makes the content taller than the dialog.
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                when (stage) {
                    EmailSignIn.Stage.EMAIL -> {
                        Text(
                            stringResource(R.string.email_sign_in_email_body),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The EmailAddress content type lets autofill offer addresses. The
                        // keyboard's Send action goes through the same guarded send as the button.
                        OutlinedTextField(
                            value = emailDraft.value,
                            onValueChange = { emailDraft.value = it },
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp)
                                .focusRequester(fieldFocus)
                                .semantics { contentType = ContentType.EmailAddress },
                            enabled = !busy,
                            label = { Text(stringResource(R.string.email_sign_in_email_label)) },
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.None,
                                autoCorrectEnabled = false,
                                keyboardType = KeyboardType.Email,
                                imeAction = ImeAction.Send,
                            ),
                            keyboardActions = KeyboardActions(onSend = { send() }),
                        )
                    }
                    EmailSignIn.Stage.CODE -> {
                        // The body shows EmailSignIn.email, the address the flow holds, not
                        // emailDraft.
                        Text(
                            stringResource(R.string.email_sign_in_code_body, EmailSignIn.email),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Every edit is stored as EmailSignIn.codeDigits returns it. The
                        // length-of-six checks in confirm and on the button therefore count that
                        // result. SmsOtpCode lets autofill offer received one-time codes.
                        OutlinedTextField(
                            value = codeDraft.value,
                            onValueChange = { codeDraft.value = EmailSignIn.codeDigits(it) },
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp)
                                .focusRequester(fieldFocus)
                                .semantics { contentType = ContentType.SmsOtpCode },
                            enabled = !busy,
                            textStyle = MaterialTheme.typography.titleLarge.copy(fontFamily = FontFamily.Monospace),
                            label = { Text(stringResource(R.string.email_sign_in_code_label)) },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done,
                            ),
                            keyboardActions = KeyboardActions(onDone = { confirm() }),
                        )
                    }
                }
                // One problem line serves both stages and sits below whichever field is showing.
                EmailSignIn.problem?.let { problem ->
                    Text(
                        emailSignInProblemText(problem),
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                if (stage == EmailSignIn.Stage.CODE) {
                    // Resend and restart wrap onto a second line when they don't fit.
                    FlowRow(
                        modifier = Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Resend runs in the dialog's scope, so closing the dialog cancels it.
                        TextButton(onClick = { scope.launch { resendEmailCode() } }, enabled = !busy) {
                            Text(stringResource(R.string.email_sign_in_code_resend))
                        }
                        // backToEmailSignIn is passed as a plain function reference and runs
                        // directly in the click, with no coroutine.
                        TextButton(onClick = ::backToEmailSignIn, enabled = !busy) {
                            Text(stringResource(R.string.email_sign_in_code_restart))
                        }
                    }
                }
            }
        },
        confirmButton = {
            when (stage) {
                // The enabled test mirrors the guard inside send. While busy, the label gives way
                // to a spinner inside the same button.
                EmailSignIn.Stage.EMAIL -> TextButton(onClick = send, enabled = !busy && emailDraft.value.isNotBlank()) {
                    if (busy) Progress() else Text(stringResource(R.string.email_sign_in_email_send))
                }
                // Disabled until exactly six characters are present, matching the guard inside
                // confirm.
                EmailSignIn.Stage.CODE -> TextButton(onClick = confirm, enabled = !busy && codeDraft.value.length == 6) {
                    if (busy) Progress() else Text(stringResource(R.string.email_sign_in_code_confirm))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = EmailSignIn::cancel, enabled = !busy) {
                Text(stringResource(R.string.email_sign_in_cancel))
            }
        },
        properties = DialogProperties(dismissOnClickOutside = false),
    )
}

/**
 * A small spinner, sized to sit inside a text button or beside the account buttons.
 */
@Composable
private fun Progress() =
    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)

/**
 * Used as an expression, this when must cover every Problem value, so adding a value fails to
 * compile until it gets a string. OFFLINE reuses the purchase flow's offline message.
 */
@Composable
private fun emailSignInProblemText(problem: EmailSignIn.Problem): String = stringResource(
    when (problem) {
        EmailSignIn.Problem.INVALID_EMAIL -> R.string.email_sign_in_problem_invalid_email
        EmailSignIn.Problem.CODE_INVALID -> R.string.email_sign_in_problem_code_invalid
        EmailSignIn.Problem.RATE_LIMITED -> R.string.email_sign_in_problem_rate_limited
        EmailSignIn.Problem.MAIL_UNAVAILABLE -> R.string.email_sign_in_problem_mail_unavailable
        EmailSignIn.Problem.OFFLINE -> R.string.purchase_error_offline
    },
)

/**
 * The Settings row offering to carry the purchase over by email sign-in; shown only while
 * [EmailSignInOffer.carry] allows it.
 */
@Composable
internal fun EmailCarryRow() {
    // Read in composition, so a carry or a restore recomposes this row.
    val carried = BradaniaAccount.session
    // Returning here skips rememberEmailSignIn. If carry stops allowing the row mid-flow, the hook
    // leaves composition, its dispose lowers the flag, and this row's dialog closes.
    if (!EmailSignInOffer.carry(BillingStore.entitlements.isUnlocked, zoteroSignedIn(), carried != null)) return
    val openEmailSignIn = rememberEmailSignIn(Analytics.EmailSignInOrigin.CARRY)
    // The action label reuses the code stage's confirm string.
    ActionRow(
        title = stringResource(R.string.purchase_settings_carry_title),
        description = editionStringResource(R.string.purchase_settings_carry_footer),
        action = stringResource(R.string.email_sign_in_code_confirm),
        onClick = openEmailSignIn,
    )
}

/**
 * The signed-in email account's section in Settings: its address, a refresh, and a sign-out
 * and a delete, each behind a confirmation. Absent without a session.
 */
@Composable
internal fun EmailAccountSettings() {
    // Every remembered value below sits after this return. When the session goes null, the
    // confirmation flags and scope are dropped, and they start fresh if a session returns.
    val account = BradaniaAccount.session ?: return
    val scope = rememberCoroutineScope()
    val confirmSignOut = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // accountBusy is separate from the sign-in dialog's busy flag, so the two can be busy
    // independently.
    val busy = EmailSignIn.accountBusy
    Text(
        stringResource(R.string.purchase_settings_email_account_title),
        modifier = Modifier.padding(top = 16.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
    // A session may carry no address; the line is shown either way.
    Text(
        if (account.email.isEmpty()) {
            // Only an empty address takes this branch. A non-empty blank address is formatted into
            // the detail string as it is.
            stringResource(R.string.purchase_settings_email_account_detail_no_address)
        } else {
            stringResource(R.string.purchase_settings_email_account_detail, account.email)
        },
        modifier = Modifier.padding(top = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), itemVerticalAlignment = Alignment.CenterVertically) {
        // Refresh, sign-out and delete share the busy flag, so only one account request runs from
        // here at a time.
        TextButton(onClick = { scope.launch { BillingStore.syncWithServer(force = true) } }, enabled = !busy) {
            Text(stringResource(R.string.purchase_settings_email_account_refresh))
        }
        TextButton(
            onClick = { confirmSignOut.value = true },
            enabled = !busy,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) { Text(stringResource(R.string.purchase_settings_email_account_sign_out)) }
        // The delete button's content is supplied by
        // ComposableSingletonsEmailSignInViews.lambda_5fordeleteAccountLabel.
        TextButton(
            onClick = { confirmDelete.value = true },
            enabled = !busy,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            content = ComposableSingletonsEmailSignInViews.lambda_5fordeleteAccountLabel,
        )
        // The spinner joins the same flowing row and wraps with the buttons when space runs out.
        if (busy) Progress()
    }
    // accountProblem is separate from the dialog's problem, so sign-in errors don't show here.
    EmailSignIn.accountProblem?.let { problem ->
        Text(
            emailSignInProblemText(problem),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
    // The confirm button lowers the flag before launching, so the dialog closes at once. The
    // sign-out runs in this section's scope, which is cancelled if the section leaves composition.
    if (confirmSignOut.value) {
        AlertDialog(
            onDismissRequest = { confirmSignOut.value = false },
            confirmButton = {
                TextButton(onClick = { confirmSignOut.value = false; scope.launch { signOutEmailAccount() } }) {
                    Text(editionStringResource(R.string.purchase_settings_email_account_sign_out_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmSignOut.value = false }) {
                    Text(stringResource(R.string.email_sign_in_confirm_cancel))
                }
            },
            title = { Text(stringResource(R.string.purchase_settings_email_account_sign_out_confirm_title)) },
            text = { Text(editionStringResource(R.string.purchase_settings_email_account_sign_out_confirm_body), style = MaterialTheme.typography.bodyMedium) },
        )
    }
    // Same pattern as sign-out. Deletion is launched only from the confirm button, after the flag
    // is lowered.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(
                    onClick = { confirmDelete.value = false; scope.launch { deleteEmailAccount() } },
                    content = ComposableSingletonsEmailSignInViews.lambda_8fordeleteAccountConfirm,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmDelete.value = false },
                    content = ComposableSingletonsEmailSignInViews.lambda_9fordeleteCancelText,
                )
            },
            title = ComposableSingletonsEmailSignInViews.lambda_6fordeleteAccountTitle,
            text = ComposableSingletonsEmailSignInViews.lambda_7fordeleteAccountBody,
        )
    }
}
