package com.bradania.zotero.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.library.LibraryAction
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.sync.UnsentOnDevice
import com.bradania.zotero.zotero.AccountSession
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Account section of settings:
 *
 * * Signed out: one row that asks [onLibraryAction] to start sign-in.
 * * Signed in: the account header (with the session status under it), the saved-accounts
 *   switcher, an add-account row and a **Sign out** row. Sign-out always goes through a
 *   confirmation dialog that offers a plain sign-out and a sign-out that also leaves Bradania.
 *
 * Nothing is shown while [client] or [session] is missing.
 */
@Composable
internal fun AccountSection(
    client: ZoteroClient?,
    session: AccountSession?,
    onLibraryAction: ((LibraryAction) -> Unit)?,
) {
    // Returning before any state is remembered means an open sign-out dialog is dropped if the
    // client or session goes missing, and starts closed when they return.
    if (client == null || session == null) return

    val accounts = AccountStore.accounts
    val active = AccountStore.active
    val signedIn = client.isSignedIn
    // Sign-out target: null = no dialog, "" = the active account, otherwise a saved account's id.
    var signOutScope by remember { mutableStateOf<String?>(null) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.AccountCircle,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(stringResource(R.string.settings_account_zotero), style = MaterialTheme.typography.bodyLarge)
            // Fallback order: the active account's name, then the session status, then the
            // signed-out text.
            Text(
                active?.displayName
                    ?: session.status
                    ?: stringResource(R.string.account_status_signed_out),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // With no active account the status already stands in for the name above.
    val accountStatus = session.status?.takeIf { active != null }
    accountStatus?.let {
        Text(
            text = it,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Saved accounts: tap one to switch to it, or sign out of a specific one.
    if (accounts.isNotEmpty()) {
        Text(
            text = stringResource(R.string.account_saved_section),
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // Rows are matched to the active account by id; with no active account, every row is
        // tappable.
        accounts.forEach { saved ->
            val isActive = saved.id == active?.id
            // The active row can't be tapped, so switching to the account already in use never
            // happens.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !isActive) { session.switchTo(saved.id) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the active icon is announced; the unchecked icon is decorative.
                Icon(
                    imageVector = if (isActive) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                    contentDescription = if (isActive) stringResource(R.string.account_active_badge) else null,
                    tint = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(saved.displayName, style = MaterialTheme.typography.bodyLarge)
                    if (isActive) {
                        Text(
                            text = stringResource(R.string.account_active_badge),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Opens the dialog for this saved id, including the active account's own row.
                TextButton(onClick = { signOutScope = saved.id }) {
                    Text(stringResource(R.string.account_remove))
                }
            }
        }
        Text(
            text = stringResource(R.string.account_list_footer),
            modifier = Modifier.padding(bottom = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    when {
        // Branches on the client's sign-in state, not on whether an active account exists.
        signedIn -> {
            ActionRow(
                title = stringResource(R.string.account_add),
                description = stringResource(R.string.account_add_detail),
                action = stringResource(R.string.account_add_action),
                onClick = { session.addAccount() },
            )
            // Sign-out of the active account, behind the confirmation dialog.
            ActionRow(
                title = stringResource(R.string.settings_sign_out),
                description = stringResource(R.string.account_sign_out_vs_remove_footer),
                action = stringResource(R.string.settings_sign_out),
                onClick = { signOutScope = "" },
            )
        }
        else -> ActionRow(
            title = stringResource(R.string.library_sign_in),
            description = stringResource(R.string.library_signed_out_blurb),
            action = stringResource(R.string.library_sign_in),
            enabled = onLibraryAction != null,
            onClick = { onLibraryAction?.invoke(LibraryAction.SignIn(Analytics.SignInOrigin.ACCOUNT)) },
        )
    }

    // Sign-out confirmation ("" = the active account, an id = that saved account). Unsent papers
    // are counted from on-device data, only when SignOutWarning says the count applies.
    signOutScope?.let { scoped ->
        val scopeId = scoped.ifEmpty { active?.id }
        // When the warning does not apply, the scope is null, so the count is 0 at once: no
        // warning line, and leaving Bradania is enabled right away.
        val unsentScope = if (SignOutWarning.countsFromFiles(scopeId, active?.id, signedIn)) scopeId else null
        val unsent = unsentPapersOf(unsentScope)
        AlertDialog(
            onDismissRequest = { signOutScope = null },
            title = { Text(stringResource(R.string.account_sign_out_confirm_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.account_sign_out_confirm_message))
                    // A count of 0 shows nothing extra; null (still loading) shows nothing yet.
                    unsent?.takeIf { it > 0 }?.let { count ->
                        Text(
                            text = stringResource(R.string.account_sign_out_unsent, count),
                            modifier = Modifier.padding(top = 12.dp),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            // Both sign-out actions are stacked in a column inside `confirmButton`; cancel is the
            // dismiss button. Leaving Bradania too waits until the unsent count is known.
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // Clearing the scope closes the dialog first. If the scope was "" with no
                    // active account, scopeId is null and both actions only close the dialog.
                    TextButton(
                        onClick = {
                            signOutScope = null
                            scopeId?.let { session.signOut(it, deleteData = false) }
                        },
                    ) { Text(stringResource(R.string.account_sign_out_confirm_action)) }
                    // Disabled until the unsent count has loaded, so the warning is shown before
                    // this action can be taken.
                    TextButton(
                        onClick = {
                            signOutScope = null
                            scopeId?.let { session.signOut(it, deleteData = true) }
                        },
                        enabled = unsent != null,
                    ) { Text(stringResource(R.string.account_sign_out_bradania_confirm_action)) }
                }
            },
            dismissButton = {
                TextButton(onClick = { signOutScope = null }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
        )
    }
}

/**
 * Papers on this device for [accountId] that haven't been sent yet (see [UnsentOnDevice]),
 * counted off the main thread once per account. 0 when [accountId] is null or the count fails;
 * null while the count is loading.
 */
@Composable
private fun unsentPapersOf(accountId: String?): Int? {
    // The application context is captured so the background count holds no reference to the
    // screen's context.
    val context = LocalContext.current.applicationContext
    // Keyed on the id, so switching scope resets the state: null ids start at 0, others at null
    // until counted.
    val unsent = remember(accountId) { mutableStateOf<Int?>(if (accountId == null) 0 else null) }
    if (accountId != null) {
        // Keyed on the id: a scope change cancels the running count and starts a new one, and
        // closing the dialog cancels it.
        LaunchedEffect(accountId) {
            // A failing count is treated as 0.
            unsent.value = withContext(Dispatchers.IO) {
                runCatching { UnsentOnDevice.papers(context, accountId) }.getOrDefault(0)
            }
        }
    }
    // Null means the count for this id hasn't finished yet.
    return unsent.value
}
