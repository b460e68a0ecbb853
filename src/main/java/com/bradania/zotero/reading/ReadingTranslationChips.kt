/*
 * Builds the status chips shown while a reading is translated, and a helper for placeholder rows
 * during a pause. Each public chip passes its label and an optional trailing control to the
 * private TranslationChip, which wraps them in a StatusChip no wider than 420dp. The source-hold
 * chip also asks SystemTranslator to refresh the language pair as a side effect of composition. It
 * offers a pack download only when the pack is missing.
 */
package com.bradania.zotero.reading

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.settings.SystemPackDownload
import com.bradania.zotero.translation.ReadingTranslationState
import com.bradania.zotero.translation.SourceHold
import com.bradania.zotero.translation.SystemTranslator
import com.bradania.zotero.translation.TranslationSourceLanguage
import com.bradania.zotero.ui.StatusChip

@Composable
private fun TranslationChip(text: String, modifier: Modifier = Modifier, action: @Composable () -> Unit = {}) {
    StatusChip(modifier = modifier.padding(bottom = 4.dp).widthIn(max = 420.dp), shape = RoundedCornerShape(10.dp)) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            action()
        }
    }
}

@Composable
fun ReadingTranslationThermalChip(modifier: Modifier = Modifier) = TranslationChip(stringResource(R.string.reading_translation_paused_thermal), modifier, action = {})

@Composable
fun ReadingTranslationProgressChip(paused: Boolean, done: Int, total: Int, onToggle: () -> Unit, modifier: Modifier = Modifier) = TranslationChip(
    text = stringResource(if (paused) R.string.reading_translation_paused_progress else R.string.reading_translation_progress, done, total),
    modifier = modifier,
    action = { TextButton(onClick = onToggle) { Text(stringResource(if (paused) R.string.reading_translation_resume else R.string.reading_translation_pause), style = MaterialTheme.typography.labelSmall) } },
)

@Composable
fun ReadingTranslationSourceHoldChip(hold: SourceHold, source: String, target: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on hold, source and target, so the refresh runs again whenever any of them changes; a
    // SAME_LANGUAGE hold skips it.
    LaunchedEffect(hold, source, target) {
        if (hold != SourceHold.SAME_LANGUAGE) SystemTranslator.refresh(source, target)
    }
    TranslationChip(
        text = readingTranslationHoldText(context, hold, source),
        modifier = modifier,
        action = { if (hold.offersLanguageData()) SystemPackDownload(source, target, true) },
    )
}

/**
 * Only PACK_MISSING shows the download control; the other holds show text alone.
 */
internal fun SourceHold.offersLanguageData(): Boolean = this == SourceHold.PACK_MISSING

/**
 * Takes a plain Context rather than using stringResource, so it can also run outside composition.
 */
internal fun readingTranslationHoldText(context: Context, hold: SourceHold, source: String): String {
    // This when has no else branch, so it must name every SourceHold case.
    val id = when (hold) {
        SourceHold.SAME_LANGUAGE -> R.string.reader_translation_source_same
        SourceHold.PACK_MISSING -> R.string.reader_translation_source_pack_needed
        SourceHold.UNSUPPORTED -> R.string.reader_translation_source_unsupported
    }
    return context.getString(id, TranslationSourceLanguage.displayName(source))
}

@Composable
fun ReadingTranslationCompleteChip(modifier: Modifier = Modifier) = TranslationChip(stringResource(R.string.reading_translation_complete), modifier)

// Empty row for a block whose unit is not yet settled while translation is paused.
internal fun readingTranslationPausedRow(state: ReadingTranslationState, blockId: String, paused: Boolean): ReadingTranslationState.Row? {
    // Returns null unless paused, the block maps to a unit and that unit is not yet settled.
    if (!paused) return null
    val unit = state.unitFor(blockId) ?: return null
    if (state.isSettled(unit)) return null
    return ReadingTranslationState.Row(unit.id, null, false)
}
