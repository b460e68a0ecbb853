package com.bradania.zotero.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R
import com.bradania.zotero.translation.SystemTranslator
import com.bradania.zotero.translation.TranslationLanguageGate
import com.bradania.zotero.translation.TranslationModelStore
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.translation.TranslationTargetLanguage
import com.bradania.zotero.ui.AppPrefs

/**
 * The language translations go into: Off or one of the catalogue's targets, kept in
 * [AppPrefs.readingTranslationTarget]. A target the system translator serves without its pack
 * offers the pack download.
 */
@Composable
fun TranslationTargetSettings() {
    val context = LocalContext.current
    val selected = TranslationTarget.selected
    // The empty code is the stored "off"; the catalogue order is the list order.
    val options = listOf("" to stringResource(R.string.reader_translation_target_off)) +
        TranslationTargetLanguage.all.map { it.code to it.displayName() }
    val onDevice = selected != null &&
        TranslationLanguageGate.statusOf(selected.code) == TranslationLanguageGate.Status.ON_DEVICE
    ChoiceRow(
        title = stringResource(R.string.reader_translation_target_title),
        footer = stringResource(
            if (onDevice && !TranslationModelStore.deviceHasMemory(context)) R.string.reader_translation_target_footer_memory
            else R.string.reader_translation_target_footer,
        ),
        options = options,
        selected = selected?.code ?: "",
        onSelect = AppPrefs::updateReadingTranslationTarget,
    )
    if (selected != null && TranslationTarget.route(selected) == TranslationTarget.Route.SYSTEM) {
        SystemPackDownload("en", selected.code, false)
    }
}

/**
 * Downloads the system translator's language packs for [source] → [target] while one is
 * missing; shows progress while they arrive. [compact] fits it into a chip.
 */
@Composable
fun SystemPackDownload(source: String, target: String, compact: Boolean) {
    // Reading the ledger's state recomposes this when a download starts or ends.
    val availability = TranslationTarget.systemAvailability(source, target)
    if (availability != TranslationTarget.SystemAvailability.SUPPORTED) return
    val style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelLarge
    if (SystemTranslator.isDownloading(source, target)) {
        Text(stringResource(R.string.reader_translation_target_downloading), style = style)
    } else {
        TextButton(onClick = { SystemTranslator.download(source, target) }) {
            Text(stringResource(R.string.reader_translation_target_download), style = style)
        }
    }
}
