package com.bradania.zotero.themes

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import com.bradania.zotero.companion.NoteOutline
import com.bradania.zotero.companion.ResearchThemesStore
import kotlinx.coroutines.delay

/** Confirm button of the text dialog; disabled while the text is blank, commits the trimmed text. */
@Composable
private fun TextDialogConfirmButton(
    label: String,
    text: MutableState<TextFieldValue>,
    onCommit: (String) -> Unit,
) {
    // Because the button is enabled only while the text is not blank, the trimmed string passed to
    // onCommit always has at least one character.
    TextButton(
        onClick = { onCommit(text.value.text.trim()) },
        enabled = text.value.text.isNotBlank(),
    ) { Text(label) }
}

@Composable
private fun TextDialogCancelButton(onClose: () -> Unit) {
    TextButton(onClick = onClose) { Text(stringResource(ui.R.string.note_theme_dialog_cancel)) }
}

/** Clears the recently added set after a short delay, unless it has changed in the meantime. */
@Composable
fun ClearRecentlyAdded(store: ResearchThemesStore) {
    val added = store.recentlyAdded
    // Keyed on the set itself: assigning a set that is not equal to the current one cancels the
    // pending wait and restarts the 2500 ms delay.
    LaunchedEffect(added) {
        // An empty set needs no clearing, and returning here avoids writing a fresh empty set back
        // to the store.
        if (added.isEmpty()) return@LaunchedEffect
        delay(2500)
        // The set is cleared only if the store still holds one equal to the set seen when the wait
        // began.
        if (store.recentlyAdded == added) store.recentlyAdded = emptySet()
    }
}

private fun assignSetState(
    state: MutableState<Set<String>>,
    value: Set<String>,
) {
    state.value = value
}
private fun assignStringState(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}
private fun assignSectionState(
    state: MutableState<NoteOutline.Section?>,
    value: NoteOutline.Section?,
) {
    state.value = value
}
private fun assignThemeCoordinates(
    state: MutableState<LayoutCoordinates?>,
    value: LayoutCoordinates?,
) {
    state.value = value
}

private fun readOutlineState(state: State<NoteOutline>): NoteOutline = state.value

private fun readKeySetState(state: State<Set<String>>): Set<String> = state.value

private fun readRowsState(state: State<List<ThemeOutlineRows.Row>>): List<ThemeOutlineRows.Row> = state.value

private fun assignSectionHeaderCoordinates(
    state: MutableState<LayoutCoordinates?>,
    value: LayoutCoordinates,
) {
    state.value = value
}
private fun assignBlockCardCoordinates(
    state: MutableState<LayoutCoordinates?>,
    value: LayoutCoordinates,
) {
    state.value = value
}
private fun assignBlockEditorValue(
    state: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    state.value = value
}
private fun assignTextDialogValue(
    state: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    state.value = value
}
