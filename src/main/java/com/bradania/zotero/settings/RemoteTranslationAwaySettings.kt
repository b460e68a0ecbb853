/*
 * Renders a Compose settings section for the away-from-PC translation mode: a switch bound to
 * AppPrefs, fixed notice texts, the current readiness verdict with its suggested alternatives, and
 * a button that re-reads the paired doorbell receipt. The verdict comes from factsNow, which
 * gathers pairing, account, language, consent and network facts into a
 * RemoteTranslationReadiness.Facts and passes them to RemoteTranslationReadiness.evaluate. The
 * verdict, last heard time and busy flag are remembered Compose state, so they start over whenever
 * the section re-enters composition. Two when expressions turn Blocker and Alternative values into
 * string resources.
 */
package com.bradania.zotero.settings

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.translation.Doorbell
import com.bradania.zotero.translation.RemoteTranslationReadiness
import com.bradania.zotero.translation.TranslationHostClient
import com.bradania.zotero.translation.TranslationModelStore
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings section for `remote-translation-away`: the toggle, the notice
 * texts, the current [RemoteTranslationReadiness] state and a button that
 * re-reads when the paired PC was last heard from.
 */
@Composable
fun RemoteTranslationAwaySettings() {
    // The context is needed later by factsNow for the model store check and the connectivity
    // lookup.
    val context = LocalContext.current
    // The scope is bound to this composition, so a check still in flight is cancelled if the
    // section leaves the screen.
    val scope = rememberCoroutineScope()
    var readiness by remember {
        // Computed once when this section enters composition, with no heard time, so pcAwakeRecently
        // starts false. Only the toggle and the check button re-evaluate it afterwards.
        mutableStateOf(RemoteTranslationReadiness.evaluate(factsNow(context)))
    }
    // Stays null until a check returns a receipt with a positive time; while null the never-heard
    // text is shown and pcAwakeRecently is false.
    var lastHeardAt by remember { mutableStateOf<Long?>(null) }
    // Disables the check button while a read runs, so repeated taps cannot start overlapping
    // reads.
    var checking by remember { mutableStateOf(false) }

    Text(
        stringResource(R.string.remote_away_title),
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.remote_away_toggle),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Toggling re-gathers every fact with the current lastHeardAt; the switch value itself is
        // not among the fields factsNow sets, so the re-evaluation refreshes the other facts.
        Switch(
            checked = AppPrefs.remoteTranslationAway,
            onCheckedChange = { enabled ->
                AppPrefs.updateRemoteTranslationAway(enabled)
                readiness = RemoteTranslationReadiness.evaluate(factsNow(context, lastHeardAt))
            },
        )
    }
    Text(
        stringResource(R.string.remote_away_detail),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    Text(
        stringResource(R.string.remote_away_notice_title),
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 12.dp),
    )
    Text(
        stringResource(R.string.remote_away_notice),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        stringResource(R.string.remote_away_notice_request_waits),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    // Groups the status line, the alternatives, the last heard text and the check button under the
    // notices.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
    ) {
        // A null blocker means evaluate found nothing in the way; otherwise the single blocker is
        // shown in the error colour.
        val blocker = readiness.blocker
        Text(
            text = if (blocker == null) stringResource(R.string.remote_away_ready)
            else stringResource(blocker.labelRes()),
            color = if (blocker == null) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Each alternative becomes its own bulleted line; an empty list adds no lines.
        readiness.alternatives.forEach { alternative ->
            Text(
                text = "・" + stringResource(alternative.labelRes()),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            text = lastHeardAt?.let {
                // The relative span, such as "5 minutes ago", is measured from the clock at
                // composition time, so it only advances when this section recomposes.
                stringResource(
                    R.string.remote_away_last_heard,
                    DateUtils.getRelativeTimeSpanString(it).toString(),
                )
            } ?: stringResource(R.string.remote_away_never_heard),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp),
        )
        // Starts a doorbell read and, when it ends, re-evaluates readiness with whatever heard
        // time is then held.
        TextButton(
            enabled = !checking,
            onClick = {
                checking = true
                scope.launch {
                    // Re-read the already-paired doorbell; only a receipt with
                    // a positive time replaces the last heard time.
                    val receipt = withContext(Dispatchers.IO) {
                        // With no paired key the read is skipped, state is null and so is the
                        // receipt, leaving lastHeardAt unchanged.
                        val state = Doorbell.pairedKey()?.let { Doorbell.read(it) }
                        state?.receipt
                    }
                    // A missing receipt or a non-positive time keeps the previous lastHeardAt.
                    // Readiness is still re-evaluated, so pcAwakeRecently can lapse once the old
                    // time is more than 15 minutes in the past.
                    if (receipt != null && receipt.at > 0L) lastHeardAt = receipt.at
                    // Runs after withContext returns, back on the scope's dispatcher, so the state
                    // writes happen off the IO thread.
                    readiness = RemoteTranslationReadiness.evaluate(factsNow(context, lastHeardAt))
                    // Cleared only after readiness is updated, so the button reappears enabled
                    // together with the new verdict.
                    checking = false
                }
            },
        ) {
            Text(stringResource(R.string.remote_away_check))
        }
    }
}

/**
 * Builds the facts for one evaluation; heardAt defaults to null, which is how the first evaluation
 * gets pcAwakeRecently false.
 */
private fun factsNow(
    context: Context,
    heardAt: Long? = null,
): RemoteTranslationReadiness.Facts {
    // Pairing also gates pcAwakeRecently: the PC counts as recently awake only when paired and
    // heard from less than 900000 ms (15 minutes) ago, for example 10 minutes ago gives 600000 <
    // 900000 and true, while 20 minutes gives 1200000 and false.
    val paired = TranslationHostClient.instance.paired.value != null
    // Starts from ready() and overrides the fields listed here; any other field keeps its ready()
    // value. residentEnabled is always false from this screen.
    return RemoteTranslationReadiness.ready().copy(
        languageSelected = TranslationTarget.selected != null,
        route = TranslationTarget.route,
        canTranslateHere = TranslationModelStore.ready(context),
        paired = paired,
        pairedHostReachable = TranslationHostClient.instance.isUsable(),
        signedIn = AccountStore.activeId != null,
        storageConsentGiven = AppPrefs.translationShareUploadConsent == true,
        online = isOnline(context),
        pcAwakeRecently = paired && heardAt != null &&
            System.currentTimeMillis() - heardAt < 15 * 60 * 1000L,
        residentEnabled = false,
        takesModelWork = TranslationTarget.selected?.let(TranslationTarget::takesModelWork) == true,
    )
}

/**
 * Reports whether the active network claims internet access; it checks the INTERNET capability
 * only, not whether that access was validated.
 */
private fun isOnline(context: Context): Boolean {
    // If the connectivity service cannot be obtained, the device is treated as online rather than
    // blocking on an unknown state.
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return true
    // With no active network there are no capabilities to read, which counts as offline.
    val caps = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Gives each blocker its status text; the when must list every case, so a new blocker needs a
 * branch here before this compiles.
 */
private fun RemoteTranslationReadiness.Blocker.labelRes(): Int = when (this) {
    RemoteTranslationReadiness.Blocker.NO_LANGUAGE_CHOSEN -> R.string.remote_away_blocker_no_language
    RemoteTranslationReadiness.Blocker.LANGUAGE_NOT_AVAILABLE_HERE ->
        R.string.remote_away_blocker_language_unavailable
    RemoteTranslationReadiness.Blocker.NOT_SIGNED_IN -> R.string.remote_away_blocker_not_signed_in
    RemoteTranslationReadiness.Blocker.GROUP_PAPER -> R.string.remote_away_blocker_group_paper
    RemoteTranslationReadiness.Blocker.STORAGE_CONSENT_MISSING ->
        R.string.remote_away_blocker_storage_consent
    RemoteTranslationReadiness.Blocker.OFFLINE -> R.string.remote_away_blocker_offline
    RemoteTranslationReadiness.Blocker.PAPER_NOT_ON_PC -> R.string.remote_away_blocker_paper_not_on_pc
    RemoteTranslationReadiness.Blocker.RESIDENT_OFF -> R.string.remote_away_blocker_resident_off
    RemoteTranslationReadiness.Blocker.PC_ASLEEP_OR_LOGGED_OUT ->
        R.string.remote_away_blocker_pc_asleep
}

/**
 * Gives each alternative its bullet text; as with blockers, a new alternative needs its own branch
 * and string resource here.
 */
private fun RemoteTranslationReadiness.Alternative.labelRes(): Int = when (this) {
    RemoteTranslationReadiness.Alternative.TRANSLATE_HERE -> R.string.remote_away_alt_translate_here
    RemoteTranslationReadiness.Alternative.CHOOSE_ANOTHER_LANGUAGE ->
        R.string.remote_away_alt_choose_language
    RemoteTranslationReadiness.Alternative.SYSTEM_TRANSLATION_NOW ->
        R.string.remote_away_alt_system_now
    RemoteTranslationReadiness.Alternative.PAIR_ON_SAME_NETWORK ->
        R.string.remote_away_alt_pair_same_network
    RemoteTranslationReadiness.Alternative.SIGN_IN -> R.string.remote_away_alt_sign_in
    RemoteTranslationReadiness.Alternative.GIVE_STORAGE_CONSENT ->
        R.string.remote_away_alt_storage_consent
    RemoteTranslationReadiness.Alternative.SYNC_PAPER_ON_PC -> R.string.remote_away_alt_sync_on_pc
    RemoteTranslationReadiness.Alternative.ENABLE_RESIDENT_ON_PC ->
        R.string.remote_away_alt_enable_resident
    RemoteTranslationReadiness.Alternative.WAKE_PC_FROM_HOME -> R.string.remote_away_alt_wake_from_home
    RemoteTranslationReadiness.Alternative.SCHEDULE_PC_WAKE -> R.string.remote_away_alt_schedule_wake
    RemoteTranslationReadiness.Alternative.LEAVE_REQUEST_FOR_LATER ->
        R.string.remote_away_alt_leave_request
    RemoteTranslationReadiness.Alternative.GO_ONLINE -> R.string.remote_away_alt_go_online
}
