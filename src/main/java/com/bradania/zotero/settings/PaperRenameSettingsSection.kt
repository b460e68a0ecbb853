/*
 * Builds the settings screen's paper-renaming and watched-folder sections in Compose. Local
 * Compose state mirrors values held in AppPrefs and WatchedFolderStore, and each edit writes to
 * both so the UI and the stored setting stay in step. Template edits are parsed and fitted to a
 * fixed sample paper to show a live filename preview. Picking a folder first takes a persistable
 * read grant and then stores the URI. The mode chooser appears only once a folder is set, and
 * choosing a renaming mode can start a rename pass in a coroutine tied to this composition.
 */
package com.bradania.zotero.settings

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.edition.editionStringResource
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.rename.PaperFilenameDefaults
import com.bradania.zotero.rename.PaperFilenameSanitizer
import com.bradania.zotero.rename.PaperFilenameTemplate
import com.bradania.zotero.rename.PaperFilenameToken
import com.bradania.zotero.rename.PaperMetadata
import com.bradania.zotero.rename.PaperRenameService
import com.bradania.zotero.sync.WatchFolderMode
import com.bradania.zotero.sync.WatchedFolderRenamer
import com.bradania.zotero.sync.WatchedFolderStore
import com.bradania.zotero.ui.AppPrefs
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fixed sample paper used to render the template preview.
private val renamePreviewSample = PaperMetadata(
    listOf("Vaswani", "Shazeer", "Parmar"),
    2017,
    "Attention Is All You Need",
    "NeurIPS",
    "10.48550/arXiv.1706.03762",
)

@Composable
fun PaperRenameSettingsSection(
) {
    // Seeded from AppPrefs only on first composition; after that this state, not AppPrefs, drives
    // the text field.
    var template by remember { mutableStateOf(AppPrefs.renameTemplateOrDefault) }
    var tokenListShown by remember { mutableStateOf(false) }
    // Read on every composition instead of remembered, and used as a key for the preview below.
    val asciiOnly = AppPrefs.renameAsciiOnly
    // Parsing is cached per template string, so it reruns only when the text changes, not on every
    // recomposition.
    val current = remember(template) { PaperFilenameTemplate(template) }
    // Recomputed only when the parsed template or the ASCII flag changes. With ASCII on, the
    // sample is folded first so the preview follows that setting. A null result hides the preview
    // further down.
    val preview = remember(current, asciiOnly) {
        val sample = if (asciiOnly) PaperRenameService.foldedToAscii(renamePreviewSample) else renamePreviewSample
        PaperFilenameSanitizer.fit(current, sample)
    }

    Text(
        stringResource(R.string.settings_rename_section),
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(top = 14.dp),
    )

    // Each keystroke sets both the local state and AppPrefs. Without the local assignment the
    // field would not show what was typed, because its value comes from that state.
    OutlinedTextField(
        value = template,
        onValueChange = { value ->
            template = value
            AppPrefs.updateRenameTemplate(value)
        },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        textStyle = MaterialTheme.typography.bodyMedium.copy(
            fontFamily = FontFamily.Monospace,
        ),
        label = { Text(stringResource(R.string.settings_rename_template)) },
    )

    // A template with no token shows an error in place of the preview. A valid template whose fit
    // returns null shows neither.
    if (!current.hasToken) {
        Text(
            stringResource(R.string.settings_rename_invalid),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(top = 4.dp),
        )
    } else if (preview != null) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                stringResource(R.string.settings_rename_preview),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.width(12.dp))
            // Weight takes the width left after the label and spacer, so a long preview wraps in
            // its own column.
            Text(
                preview,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                modifier = Modifier.weight(1f),
            )
        }
    }

    Row(modifier = Modifier.fillMaxWidth()) {
        // Resets to the default for the current device locale, so the result can differ between
        // languages. Like a normal edit, it writes both state and AppPrefs.
        TextButton(
            onClick = {
                val r = PaperFilenameDefaults.template(Locale.getDefault())
                template = r
                AppPrefs.updateRenameTemplate(r)
            },
        ) {
            Text(
                stringResource(R.string.settings_rename_reset),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        TextButton(onClick = { tokenListShown = !tokenListShown }) {
            Text(
                stringResource(R.string.settings_rename_tokens),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    if (tokenListShown) {
        // One row per enum entry, in declaration order. The token is shown in its template syntax:
        // a raw value of year renders as {{year}}.
        PaperFilenameToken.entries.forEach { token ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A fixed 110dp width lines up every description in one column.
                Text(
                    "{{${token.rawValue}}}",
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    modifier = Modifier.width(110.dp),
                )
                Text(
                    stringResource(tokenDescriptionRes(token)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
    Text(
        stringResource(R.string.rename_intent_description),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 6.dp),
    )

    // No local state here: the checked value is read from AppPrefs on each composition.
    ToggleRow(
        title = stringResource(R.string.settings_rename_network),
        footer = stringResource(R.string.settings_rename_network_footer),
        checked = AppPrefs.renameNetworkLookup,
        onCheckedChange = { value ->
            AppPrefs.updateRenameNetworkLookup(value)
        },
    )

    ToggleRow(
        title = stringResource(R.string.settings_rename_ascii),
        footer = editionStringResource(R.string.settings_rename_ascii_footer),
        checked = asciiOnly,
        onCheckedChange = { value ->
            AppPrefs.updateRenameAsciiOnly(value)
        },
    )

}

/**
 * Lets the user choose, clear and configure a watched document-tree folder, with the mode picker
 * shown only while a folder is set.
 */
@Composable
fun WatchedFolderSection() {
    val context = LocalContext.current
    // Built once with the application context, so the remembered store does not keep the
    // activity's context.
    val store = remember { WatchedFolderStore(context.applicationContext) }
    // Mirrors the store so the UI recomposes on change. Every write to the store below is paired
    // with a write here.
    var treeUri by remember { mutableStateOf(store.treeUri) }

    // A null URI means the picker was dismissed, so nothing changes.
    val pickFolder = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        if (uri != null) {
            // Only read access is persisted. Without takePersistableUriPermission the grant would
            // end when the app's process does.
            val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            context.contentResolver.takePersistableUriPermission(uri, flags)
            store.treeUri = uri
            treeUri = uri
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                stringResource(R.string.settings_watched_folder),
                style = MaterialTheme.typography.bodyLarge,
            )
            // Shows the tree URI's last path segment, or a "none" label when no folder is set.
            Text(
                treeUri?.lastPathSegment ?: stringResource(R.string.settings_watched_folder_none),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Clearing resets both the store and local state, which also removes the mode chooser
        // below.
        if (treeUri != null) {
            TextButton(onClick = {
                store.treeUri = null
                treeUri = null
            }) { Text(stringResource(R.string.settings_watched_folder_clear)) }
        }
        // Paywall.require decides whether the picker opens. Passing null gives the picker no
        // starting location.
        TextButton(onClick = {
            if (Paywall.require(Analytics.PaywallGate.WATCH_FOLDER)) pickFolder.launch(null)
        }) {
            Text(stringResource(R.string.settings_watched_folder_choose))
        }
    }
    Text(
        stringResource(R.string.settings_watched_folder_footer),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // The mode chooser exists only while a folder is set.
    if (treeUri != null) {
        // The scope lives only while this branch is composed. Clearing the folder or leaving the
        // screen cancels any rename it launched.
        val scope = rememberCoroutineScope()
        val title = stringResource(R.string.settings_watched_folder_mode)
        val footer = stringResource(R.string.settings_watched_folder_mode_footer)
        // Pairs each mode with its label, in the enum's declaration order.
        val options = WatchFolderMode.entries.map { it to stringResource(watchFolderModeLabelRes(it)) }
        val current = AppPrefs.watchFolderMode
        ChoiceRow(
            title = title,
            footer = footer,
            options = options,
            selected = current,
            onSelect = { mode -> onWatchFolderModeChanged(scope, context, mode) },
        )
    }
}

/**
 * Must cover every mode, because it is an expression over the enum. A new mode fails to compile
 * until a label is added here.
 */
private fun watchFolderModeLabelRes(mode: WatchFolderMode) = when (mode) {
    WatchFolderMode.IMPORT_ONLY -> R.string.settings_watched_folder_mode_import_only
    WatchFolderMode.RENAME_ONLY -> R.string.settings_watched_folder_mode_rename_only
    WatchFolderMode.RENAME_AND_IMPORT -> R.string.settings_watched_folder_mode_rename_and_import
}

/**
 * Saves the mode first, so a later rename pass reads the new choice. Then, only for modes that
 * rename and only when the entitlement is unlocked, it renames new files right away. runCatching
 * swallows any failure, so an error does not escape the coroutine.
 */
private fun onWatchFolderModeChanged(
    scope: CoroutineScope,
    context: Context,
    mode: WatchFolderMode,
) {
    AppPrefs.updateWatchFolderMode(mode)
    if (mode.renames && BillingStore.entitlements.isUnlocked) {
        scope.launch {
            runCatching { WatchedFolderRenamer(context.applicationContext).renameNew() }
        }
    }
}

/**
 * Exhaustive over the tokens. Adding a token needs a description string here before the code
 * compiles.
 */
private fun tokenDescriptionRes(token: PaperFilenameToken) = when (token) {
    PaperFilenameToken.AUTHOR -> R.string.settings_rename_token_author
    PaperFilenameToken.AUTHORS -> R.string.settings_rename_token_authors
    PaperFilenameToken.YEAR -> R.string.settings_rename_token_year
    PaperFilenameToken.TITLE -> R.string.settings_rename_token_title
    PaperFilenameToken.JOURNAL -> R.string.settings_rename_token_journal
    PaperFilenameToken.DOI -> R.string.settings_rename_token_doi
}
