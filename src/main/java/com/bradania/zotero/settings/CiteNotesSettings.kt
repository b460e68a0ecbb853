/*
 * Draws three settings blocks in Compose: a citation key form picker, a citation style picker with
 * a switch for keeping keys in Markdown, and a chooser for the notes export folder. Each block
 * reads its current value from a holder object (CitationKeyForm, CitationStylePreference,
 * NotesFolder) while composing. It writes back only through that holder's choose or stop calls, so
 * the screen keeps no selection state of its own. The folder block also owns a system folder
 * picker launcher and shows the holder's folder name and latest write status. None of these
 * composables has its own layout container, so their children go straight into the caller's
 * column.
 */
package com.bradania.zotero.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.cite.CitationKeyForm
import com.bradania.zotero.cite.CitationStylePreference
import com.bradania.zotero.cite.styles.CitationStyle
import com.bradania.zotero.edition.editionStringResource
import com.bradania.zotero.export.NotesFolder
import com.bradania.zotero.help.HintAnchor
import com.bradania.zotero.help.HintId

/**
 * Maps each key form to its description string; the when is an exhaustive expression over the
 * enum, so adding a form without a label here fails to compile.
 */
private fun CitationKeyForm.getLabel(): Int = when (this) {
    CitationKeyForm.PANDOC -> R.string.cite_form_pandoc
    CitationKeyForm.AT -> R.string.cite_form_at
    CitationKeyForm.LATEX -> R.string.cite_form_latex
    CitationKeyForm.BARE -> R.string.cite_form_bare
}

/**
 * Lists every key form as a radio row that previews the form on a fixed sample key, and saves a
 * tap through CitationKeyForm.choose.
 */
@Composable
fun CitationKeyFormSection() {
    Text(
        text = stringResource(R.string.cite_settings_section),
        modifier = Modifier.padding(top = 14.dp),
        style = MaterialTheme.typography.bodyLarge,
    )

    // Read once per composition and compared with each entry, so only the row equal to current
    // shows as selected.
    val current = CitationKeyForm.current
    CitationKeyForm.entries.forEach { form ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(
                    selected = form == current,
                    role = Role.RadioButton,
                    onClick = { CitationKeyForm.choose(form) },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null onClick leaves clicks to the row's selectable modifier, making the whole row
            // one touch target that accessibility services announce as a radio button.
            RadioButton(
                selected = form == current,
                onClick = null,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            )
            Column(modifier = Modifier) {
                // Shows the exact text that wrap produces for the sample key, so each row previews
                // its own output rather than describing it.
                Text(
                    text = form.wrap("devlin2019bert"),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = stringResource(form.getLabel()),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    Text(
        text = stringResource(R.string.cite_settings_footer),
        modifier = Modifier.padding(top = 4.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** 引用风格区 */
@Composable
fun CitationStyleSection() {
    Text(
        text = stringResource(R.string.cite_style_section),
        modifier = Modifier.padding(top = 14.dp),
        style = MaterialTheme.typography.bodyLarge,
    )

    val current = CitationStylePreference.current
    // Same radio row pattern as the key form block, here over every CitationStyle, using each
    // style's displayName and example text.
    CitationStyle.entries.forEach { style ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(
                    selected = style == current,
                    role = Role.RadioButton,
                    onClick = { CitationStylePreference.choose(style) },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = style == current,
                onClick = null,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            )
            Column {
                Text(
                    text = style.displayName,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = style.example,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // The whole row is toggleable, so a tap anywhere passes the flipped value to
    // chooseKeepKeysInMarkdown.
    val keepKeys = CitationStylePreference.keepKeysInMarkdown
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = keepKeys,
                role = Role.Switch,
                onValueChange = { CitationStylePreference.chooseKeepKeysInMarkdown(it) },
            )
            .padding(start = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all width the switch does not need, which pushes the switch
        // to the row's end.
        Text(
            text = stringResource(R.string.cite_style_keep_keys),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
        )
        // A null onCheckedChange keeps the switch display-only; the row's toggleable handles
        // input, as with the radio buttons above.
        Switch(
            checked = keepKeys,
            onCheckedChange = null,
        )
    }

    Text(
        text = stringResource(R.string.cite_style_footer),
        modifier = Modifier.padding(top = 4.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** 导出笔记文件夹区 */
@Composable
fun NotesFolderSettingsSection() {
    val context = LocalContext.current
    // OpenDocumentTree hands back null when the picker is cancelled, which returns early. The
    // application context, which outlives this screen, is what reaches NotesFolder.choose.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree(),
    ) { tree ->
        tree ?: return@rememberLauncherForActivityResult
        // 选择失败时静默忽略。
        runCatching { NotesFolder.choose(context.applicationContext, tree) }
    }
    // A null name means no folder is set; it picks the label text and colour and decides which
    // buttons appear below.
    val name = NotesFolder.folderName

    Text(
        text = stringResource(R.string.notes_folder_section),
        modifier = Modifier.padding(top = 18.dp),
        style = MaterialTheme.typography.bodyLarge,
    )
    // maxLines = 2 keeps a long folder name from stretching the section.
    Text(
        text = name ?: stringResource(R.string.notes_folder_none),
        modifier = Modifier.padding(top = 4.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = if (name != null)
            MaterialTheme.colorScheme.onSurface
        else
            MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 2,
    )

    // Copied into a local so the when can smart-cast to Written and read status.name.
    val status = NotesFolder.status
    when (status) {
        is NotesFolder.Status.Written -> StatusText(
            text = stringResource(R.string.notes_folder_written, status.name),
            isError = false,
        )
        NotesFolder.Status.Unavailable -> StatusText(
            text = stringResource(R.string.notes_folder_unavailable),
            isError = true,
        )
        NotesFolder.Status.Failed -> StatusText(
            text = stringResource(R.string.notes_folder_failed),
            isError = true,
        )
        // With no status yet, no status line is drawn.
        null -> Unit
    }

    // 按钮右对齐。
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Stop is offered only while a folder is set.
        if (name != null) {
            TextButton(onClick = { NotesFolder.stop() }) {
                Text(text = stringResource(R.string.notes_folder_stop))
            }
        }
        HintAnchor(id = HintId.NOTES_FOLDER) {
            // Passing null opens the picker with no starting location; the same picker serves both
            // choose and change, only the button label differs.
            TextButton(onClick = { launcher.launch(null) }) {
                Text(
                    text = stringResource(
                        if (name == null) R.string.notes_folder_choose
                        else R.string.notes_folder_change,
                    ),
                )
            }
        }
    }

    Text(
        text = stringResource(R.string.notes_folder_footer),
        modifier = Modifier.padding(top = 6.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Text(
        text = editionStringResource(R.string.notes_folder_themes),
        modifier = Modifier.padding(top = 6.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * One status line, in the error colour when isError is true and in the muted variant colour
 * otherwise.
 */
@Composable
private fun StatusText(text: String, isError: Boolean) {
    Text(
        text = text,
        modifier = Modifier,
        style = MaterialTheme.typography.bodySmall,
        color = if (isError)
            MaterialTheme.colorScheme.error
        else
            MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
