package com.bradania.zotero.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import java.util.Locale

/**
 * Remembers an [OwnKeySetupModel] bound to the current Compose scope and commits its drafts
 * when the caller leaves composition.
 */
@Composable
fun rememberOwnKeySetupModel(
    settings: OwnKeySettings,
    language: Locale,
    clipboard: () -> String?,
): OwnKeySetupModel {
    val scope = rememberCoroutineScope()
    // Keyed on settings and language only, so a new clipboard lambda on recomposition keeps the
    // first one captured.
    val model = remember(settings, language) {
        OwnKeySetupModel(
            settings = settings,
            scope = scope,
            clipboard = clipboard,
            language = language,
        )
    }
    // When a settings or language change replaces the model, the old one still commits its drafts
    // here.
    DisposableEffect(model) {
        onDispose {
            model.commitDrafts()
        }
    }
    return model
}
