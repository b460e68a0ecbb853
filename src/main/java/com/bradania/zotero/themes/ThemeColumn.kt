package com.bradania.zotero.themes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.foundation.focusable
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.bradania.zotero.R
import com.bradania.zotero.companion.ResearchThemes
import com.bradania.zotero.companion.ResearchThemesStore
import com.bradania.zotero.keys.KeyDispatcher
import com.bradania.zotero.keys.KeyScope
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.ThemeZoteroOrganize
import kotlinx.coroutines.delay

/**
 * The research theme beside the reader, [width] wide: the theme picker and its menu, the
 * outline with its suggestions, and the theme's dialogs. The outline's keys work while a block is
 * selected.
 */
@Composable
fun ThemeColumn(host: ThemeHost, width: Dp, onClose: () -> Unit, modifier: Modifier = Modifier) {
    // Outline keys reach the column through the dispatcher; leaving drops them and the selection.
    DisposableEffect(host) {
        val unregister = KeyDispatcher.shared.register(KeyScope.THEME) { action, _ -> themeOutlineKey(action, host, false) }
        UnregisterAndDeselect(unregister, host)
    }
    ThemePanel(host, modifier.width(width).fillMaxHeight()) {
        IconButton(onClick = onClose, content = ComposableSingletons_ThemeColumnKt.lambda_closeIcon)
    }
}

/** The research theme as a sheet, where the column doesn't fit; it can move beside the reader. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThemeSheet(themeHost: ThemeHost, onDismiss: () -> Unit) {
    val focus = remember { FocusRequester() }
    DisposableEffect(themeHost) { DeselectOnDispose(themeHost) }
    LaunchedEffect(Unit) { requestSheetFocus(focus) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        ThemePanel(
            themeHost,
            Modifier
                .fillMaxWidth()
                .onPreviewKeyEvent(ThemeSheetKeyHandler(themeHost, onDismiss))
                .focusRequester(focus)
                .focusable(),
        ) {
            val beside = themeHost.onShowBeside
            if (beside != null && themeHost.canShowBeside()) {
                IconButton(onClick = beside, content = ComposableSingletons_ThemeColumnKt.lambda_showSidebarIcon)
            }
        }
    }
}

/** Asks for a new theme's name; [onCreate] gets it, trimmed and not blank. */
@Composable
fun NewThemeDialog(onCreate: (String) -> Unit, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.themes_new_title)) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.themes_new_name)) },
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = { onCreate(name.trim()) }, enabled = name.isNotBlank()) {
                Text(stringResource(R.string.themes_new_create))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletons_ThemeColumnKt.lambda_cancelLabel) },
    )
}

/** The panel both the column and the sheet show; [actions] end its header row. */
@Composable
private fun ThemePanel(host: ThemeHost, modifier: Modifier, actions: @Composable () -> Unit) {
    val store = host.store
    var creating by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<ResearchThemesStore.Theme?>(null) }
    var deleting by remember { mutableStateOf<ResearchThemesStore.Theme?>(null) }
    // Coming back to the app rereads the themes and looks for changes to the Zotero note.
    LifecycleResumeEffect(host) {
        host.refresh()
        host.checkZoteroNote()
        onThemeLifecyclePauseOrDispose()
    }
    ClearRecentlyAdded(store)
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            ThemePicker(host, Modifier.weight(1f))
            ThemeMenu(host, onNew = { creating = true }, onRename = { renaming = it }, onDelete = { deleting = it })
            actions()
        }
        host.notice?.let { notice ->
            // Each notice stays up for its own duration, then clears itself.
            LaunchedEffect(notice) {
                delay(host.noticeMillis)
                host.notify(null)
            }
            Text(
                notice,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        val document = store.document
        if (store.current == null || document == null) {
            // No theme yet: the only thing to do is to start one.
            Box(Modifier.fillMaxSize().padding(16.dp)) {
                Button(onClick = { creating = true }, content = ComposableSingletons_ThemeColumnKt.lambda_newButtonLabel)
            }
        } else {
            val headings = ResearchThemes.TEMPLATE_HEADINGS.map { stringResource(it) }
            ThemeOutlineView(
                document = document,
                editable = document.editable,
                targetSectionId = store.targetSection(document.outline)?.id,
                recentlyAdded = store.recentlyAdded,
                templateHeadings = headings,
                onApply = host::apply,
                onOpenSource = host.onOpenSource,
                onMoved = { via ->
                    Analytics.featureUsed(Analytics.Feature.THEME_OUTLINE_MOVED, via, Analytics.Surface.THEME)
                },
                selectedBlockId = host.selectedBlockId,
                onSelect = { host.select(it) },
                onEditing = { host.editingBlock = it },
                suggestions = { ThemeSuggestionsSection(document, store, host.onOpenSource) },
            )
        }
    }
    if (creating) {
        NewThemeDialog(
            onCreate = { name ->
                creating = false
                host.create(name) { made -> made?.let(host::select) }
            },
            onDismiss = { creating = false },
        )
    }
    renaming?.let { theme ->
        TextDialog(
            title = stringResource(R.string.themes_rename),
            initial = theme.title,
            confirm = stringResource(R.string.themes_outline_save),
            onConfirm = { name ->
                renaming = null
                host.rename(theme, name)
            },
            onDismiss = { renaming = null },
        )
    }
    deleting?.let { theme ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(stringResource(R.string.themes_delete_title)) },
            text = {
                // A theme in the picked notes folder takes its file there with it.
                Text(
                    stringResource(
                        if (store.folderName != null) R.string.themes_delete_message_folder
                        else R.string.themes_delete_message_app,
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleting = null
                        host.delete(theme)
                    },
                    content = ComposableSingletons_ThemeColumnKt.lambda_deleteLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }, content = ComposableSingletons_ThemeColumnKt.lambda_cancelLabel)
            },
        )
    }
    host.zoteroAsk?.let { asked -> ZoteroSendDialog(host, asked) }
}

/** The current theme's title; a tap lists every theme to switch to. */
@Composable
private fun ThemePicker(host: ThemeHost, modifier: Modifier) {
    var open by remember { mutableStateOf(false) }
    val store = host.store
    Box(modifier) {
        TextButton(onClick = { open = true }) {
            Text(
                store.current?.title ?: stringResource(R.string.themes_none),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            store.themes.forEach { theme ->
                DropdownMenuItem(
                    text = { Text(theme.title) },
                    onClick = {
                        open = false
                        host.select(theme)
                    },
                )
            }
        }
    }
}

/** The theme's menu: new, rename, the exports, sending to Zotero, delete. */
@Composable
private fun ThemeMenu(
    host: ThemeHost,
    onNew: () -> Unit,
    onRename: (ResearchThemesStore.Theme) -> Unit,
    onDelete: (ResearchThemesStore.Theme) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val current = host.store.current
    val icons = ComposableSingletons_ThemeColumnKt
    // Each entry closes the menu before acting.
    fun entry(action: () -> Unit): () -> Unit = {
        open = false
        action()
    }
    Box {
        IconButton(onClick = { open = true }, content = icons.lambda_moreIcon)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = icons.lambda_newMenuText, onClick = entry(onNew), leadingIcon = icons.lambda_noteAddIcon)
            if (current != null) {
                DropdownMenuItem(
                    text = icons.lambda_renameText,
                    onClick = entry { onRename(current) },
                    leadingIcon = icons.lambda_renameIcon,
                )
                DropdownMenuItem(
                    text = icons.lambda_copyMarkdownText,
                    onClick = entry(host::copyMarkdown),
                    leadingIcon = icons.lambda_contentCopyIcon,
                )
                DropdownMenuItem(
                    text = icons.lambda_exportMarkdownFileText,
                    onClick = entry(host::shareMarkdownFile),
                    leadingIcon = icons.lambda_markdownFileIcon,
                )
                DropdownMenuItem(
                    text = icons.lambda_exportDocxText,
                    onClick = entry(host::shareDocx),
                    leadingIcon = icons.lambda_docxIcon,
                )
                DropdownMenuItem(
                    text = icons.lambda_zoteroNoteText,
                    onClick = entry(host::askZotero),
                    enabled = !host.sendingToZotero,
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.themes_outline_delete), color = MaterialTheme.colorScheme.error) },
                    onClick = entry { onDelete(current) },
                )
            }
        }
    }
}

/** How to send the theme to Zotero as a note: also tag its papers, also file them in a collection. */
@Composable
private fun ZoteroSendDialog(host: ThemeHost, asked: ThemeZoteroOrganize.Choice) {
    var choice by remember(asked) { mutableStateOf(asked) }
    AlertDialog(
        onDismissRequest = host::dismissZoteroAsk,
        title = ComposableSingletons_ThemeColumnKt.lambda_exportZoteroNoteText,
        text = {
            Column {
                CheckRow(stringResource(R.string.themes_zotero_send_tag), choice.tag) { choice = choice.copy(tag = it) }
                CheckRow(stringResource(R.string.themes_zotero_send_collection), choice.collection) {
                    choice = choice.copy(collection = it)
                }
                Text(
                    stringResource(R.string.themes_zotero_send_footer),
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { host.sendToZotero(choice) }, content = ComposableSingletons_ThemeColumnKt.lambda_sendLabel)
        },
        dismissButton = {
            TextButton(onClick = host::dismissZoteroAsk, content = ComposableSingletons_ThemeColumnKt.lambda_cancelLabelSecond)
        },
    )
}

/** A checkbox with its label; the whole row toggles. */
@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}
