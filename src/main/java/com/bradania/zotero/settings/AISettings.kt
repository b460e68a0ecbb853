/*
 * Composes the AI engine settings page and the row that links to it, letting the user pick between
 * this device (or the paired PC) and their own key. Both composables read the live own-key config
 * and its revision so that they recompose on change, and they render nothing unless the choice is
 * offered. Engine changes go through the own-key setup model's chooseEngine. The model also gets a
 * clipboard reader and drives the consent dialog. The page marks its selection from
 * preferredEngine, while the link row labels activeEngine.
 */
package com.bradania.zotero.settings

import android.content.Context
import android.content.ClipboardManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.ai.AIEngine
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.ai.rememberOwnKeySetupModel
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reading.ReadingTranslationGate
import com.bradania.zotero.reading.guide.ReadingGuideAIPlaces
import com.bradania.zotero.translation.TranslationHostClient
import com.bradania.zotero.translation.TranslationModelStore
import com.bradania.zotero.ui.appLocale

/**
 * The AI engine settings page, shown only when an own-key config is live and the choice
 * is offered. Two provider rows: **this device / the paired PC** and **your own key**;
 * their order follows [ReadingGuideAIPlaces.listsOwnKeyFirst].
 *
 * With the own key chosen, the own-key rows are shown. When [fromReadingMode] is true and
 * no on-device model file is present, those rows also offer to turn on reading translation
 * for [paper] through [ReadingTranslationGate], and [onTurnedOn] is called once it is on.
 */
@Composable
fun AISettings(fromReadingMode: Boolean = false, paper: OpenPaper? = null, onTurnedOn: (() -> Unit)? = null) {
    // With no live own-key config the page emits nothing at all, not even its header.
    val own = OwnKey.live ?: return
    own.revision // read so that a revision change recomposes
    if (!own.isOffered) return
    val context = LocalContext.current
    val lang = appLocale()
    // Keyed on context, so the setup model receives the same reader lambda across recompositions
    // until the context changes.
    val readClipboard = remember(context) { { clipboardText(context) } }
    val model = rememberOwnKeySetupModel(own, lang, readClipboard)
    // Collected as state so the "this device" label switches to the PC wording as soon as pairing
    // changes.
    val pairedHost by TranslationHostClient.instance.paired.collectAsState()
    // preferredEngine drives three things below: which radio row is selected, which footer is
    // shown, and whether the own-key rows appear.
    val engine = own.preferredEngine

    Text(
        text = stringResource(R.string.ai_engine_header),
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
    )
    // The device memory check is passed in as deviceCapable. When listsOwnKeyFirst returns true,
    // the own-key row is drawn above the this-device row; otherwise it is drawn below.
    val engines =
        if (ReadingGuideAIPlaces.listsOwnKeyFirst(deviceCapable = TranslationModelStore.deviceHasMemory(context))) {
            listOf(AIEngine.OWN_KEY, AIEngine.THIS_DEVICE)
        } else {
            listOf(AIEngine.THIS_DEVICE, AIEngine.OWN_KEY)
        }
    for (candidate in engines) {
        when (candidate) {
            // Selecting this row only asks the model to choose the engine; the radio state follows
            // from own.preferredEngine on the next recomposition.
            AIEngine.THIS_DEVICE -> EngineRow(
                title = stringResource(
                    if (pairedHost != null) R.string.ai_engine_this_device_pc else R.string.ai_engine_this_device,
                ),
                selected = engine == AIEngine.THIS_DEVICE,
                onSelect = { model.chooseEngine(AIEngine.THIS_DEVICE) },
            )
            AIEngine.OWN_KEY -> EngineRow(
                title = stringResource(R.string.ai_engine_own_key),
                selected = engine == AIEngine.OWN_KEY,
                onSelect = { model.chooseEngine(AIEngine.OWN_KEY) },
            )
        }
    }
    // The checks run in order. An own-key choice always gets its own footer, even on a device
    // without enough memory; otherwise a failed memory check shows the incapable footer.
    val footer = when {
        engine == AIEngine.OWN_KEY -> R.string.ai_engine_footer_own_key
        !TranslationModelStore.deviceHasMemory(context) -> R.string.ai_engine_footer_incapable
        else -> R.string.ai_engine_footer_device
    }
    SettingsFootnote(stringResource(footer))

    if (engine == AIEngine.OWN_KEY) {
        // The enable action is offered only when the page was opened from reading mode and no
        // on-device model file exists; in every other case OwnKeyRows receives null.
        val enableHere = if (fromReadingMode && TranslationModelStore.file(context) == null) {
            // Keyed on context, paper and onTurnedOn, so a new paper or callback gives a fresh
            // action.
            remember(context, paper, onTurnedOn) {
                {
                    val state = ReadingTranslationGate.toggle(
                        context,
                        false,
                        paper,
                    )
                    // The callback fires only when the gate reports ON; any other toggle result
                    // leaves the caller untouched.
                    if (state == ReadingTranslationGate.Toggle.ON) onTurnedOn?.invoke()
                }
            }
        } else {
            null
        }
        OwnKeyRows(own, model, enableHere)
    }

    // The consent dialog stays up while the model holds a warning. Agreeing or dismissing goes
    // back to the model, which clears that warning.
    if (model.warning != null) {
        OwnKeyConsentDialog(own.mainlandConfig(), model::agree, model::dismissWarning)
    }
}

/**
 * The row that opens the full [AISettings] page, showing the active engine. Hidden
 * unless an own-key config is live and the choice is offered.
 */
@Composable
fun AISettingsLinkRow(onOpen: () -> Unit) {
    val own = OwnKey.live ?: return
    own.revision // read so that a revision change recomposes
    if (!own.isOffered) return
    val pairedHost by TranslationHostClient.instance.paired.collectAsState()
    val value = stringResource(
        when {
            // The own key takes precedence; otherwise the label depends only on whether a PC is
            // paired.
            own.activeEngine() == AIEngine.OWN_KEY -> R.string.ai_engine_own_key
            pairedHost != null -> R.string.ai_engine_this_device_pc
            else -> R.string.ai_engine_this_device
        },
    )
    // The whole row is one button target, and the text takes the leftover width so the value and
    // arrow sit at the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onOpen)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.ai_engine_header),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.padding(start = 4.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Read the clipboard's first item as text, or null — never throws into the UI. */
private fun clipboardText(context: Context): String? = runCatching {
    // Every failure returns null through runCatching: a missing service, no clip, an empty clip,
    // or an exception thrown by coerceToText.
    val cm = context.getSystemService(ClipboardManager::class.java) ?: return null
    val clip = cm.primaryClip ?: return null
    if (clip.itemCount == 0) null else clip.getItemAt(0).coerceToText(context)?.toString()
}.getOrNull()

/**
 * A single radio option whose whole row is the click target.
 */
@Composable
private fun EngineRow(title: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onSelect, role = Role.RadioButton)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null so only the row's selectable modifier handles taps, giving one click
        // target and one radio-button semantics node per row.
        RadioButton(
            selected = selected,
            onClick = null,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        )
        Text(text = title, style = MaterialTheme.typography.bodyMedium)
    }
}
